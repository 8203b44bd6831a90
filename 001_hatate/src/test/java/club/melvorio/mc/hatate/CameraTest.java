/*
 * Drives a running game through the Host to check the camera item: it is handed out at login, by
 * command and after death; repeated use steps through zoom levels and shows the region ahead; a
 * shot in the viewfinder writes a metadata file and opens a postcard screen whose saved image must
 * match PostcardGenerator's output pixel for pixel; and AI commentary is held back during its
 * cooldown. The files and assertSameImage helpers read back what the game wrote under the
 * temporary directory.
 */
package club.melvorio.mc.hatate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import club.melvorio.mc.hatate.postcardlib.PostcardConfig;
import club.melvorio.mc.hatate.postcardlib.PostcardGenerator;
import club.melvorio.mc.hatate.postcardlib.PostcardInfo;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;

/** The camera: getting one, the viewfinder and its zoom, and shots that become postcards. */
class CameraTest {
    @TempDir
    Path dir;

    @Test
    void cameraIsGivenAtLoginByCommandAndAfterDeath() {
        Host h = TestGame.start(dir, null);
        try {
            // At login the camera notice goes to the action bar, whereas the command below reports
            // in chat.
            assertTrue(TestGame.saw(h, "[actionbar] §a已发放相机"), h.output().toString());
            h.run("/airegion camera");
            // While a camera is in the main inventory the command refuses to give another.
            assertTrue(TestGame.saw(h, "§e你已经拥有相机"), h.output().toString());
            h.run(".swap"); // the camera goes to the off hand, out of the inventory's main slots
            h.run("/airegion camera");
            assertTrue(TestGame.saw(h, "[chat] §a已发放相机"), h.output().toString());
            h.run(".die");
            assertTrue(TestGame.saw(h, "[actionbar] §a已发放相机"), h.output().toString());
            // After death the respawned player holds the new camera in the main hand, slot 0.
            h.run(".status");
            assertTrue(TestGame.saw(h, "main hand: 1 hatate:camera (slot 0)"), h.output().toString());
        } finally {
            h.stop();
        }
    }

    @Test
    void useStepsThroughZoomsThatNarrowTheFovAndShowTheRegionAhead() {
        Host h = TestGame.start(dir, null);
        try {
            TestGame.region(h, "plaza", "0 64 10", "4 66 14");
            // The expected fov values are 70 scaled by 1, 0.75, 0.5 and 0.3, one per zoom step.
            String[] fov = {"70.0", "52.5", "35.0", "21.0"};
            for (int i = 0; i < fov.length; i++) {
                h.run(".use");
                h.ticks(1);
                // The x counter equals the zoom step, and the region and its 9.5 m distance are
                // shown at every step.
                assertTrue(TestGame.saw(h, "[actionbar] §4● §fREC §aplaza §fDist§e9.5m §dx" + (i + 1)), h.output().toString());
                h.run(".status");
                assertTrue(TestGame.saw(h, "[status] fov " + fov[i] + ","), h.output().toString());
            }
            h.run(".use"); // past zoom_level_count (4): out of the viewfinder
            h.ticks(1);
            assertFalse(TestGame.saw(h, "REC"), h.output().toString());
            h.run(".status");
            assertTrue(TestGame.saw(h, "[status] fov 70.0,"), h.output().toString());
        } finally {
            h.stop();
        }
    }

    @Test
    void shotOfARegionGivesMetaPostcardWithAiCaptionCommentaryThenCooldown() throws Exception {
        Host h = TestGame.start(dir, """
                [ai]
                prompt_system_chat = "sys"
                prompt_region_build_desc = "describe {region}"
                """);
        try {
            TestGame.useLocalAi(h);
            TestGame.region(h, "plaza", "0 64 10", "4 66 14");
            // The question stored for plaza is written into the shot's metadata below.
            h.run("/airegion set plaza What is this place?");
            h.run(".use");
            h.run(".use");
            h.run(".hit 2 65 10");
            Thread.sleep(300); // the AI's caption comes before the postcard screen opens
            assertTrue(h.waitFor("[screen] 明信片", 3000), h.output().toString());
            List<Path> metas = files("hatate_data/camera_shots");
            assertEquals(1, metas.size());
            String meta = TestGame.read(metas.get(0));
            // The metadata lists region, question and distance in this order, one per line.
            assertTrue(meta.contains("region=plaza\nquestion=What is this place?\ndistance=9.5\n"), meta);
            assertTrue(h.waitFor("拍摄了区域 plaza (距 9.5m)，文件 " + metas.get(0).getFileName(), 3000), h.output().toString());
            // After the shot the zoom shown falls back to x1, though two uses had set x2.
            assertTrue(h.waitFor("[actionbar] §dZoom x1", 3000), h.output().toString());

            h.run(".click Save");
            String saved = h.output().stream().filter(l -> l.startsWith("[chat] §a已保存明信片: ")).findFirst().orElseThrow();
            assertTrue(TestGame.saw(h, "[screen] closed"), h.output().toString());
            // The saved path is the text after ": " in the chat line.
            Path card = Path.of(saved.substring(saved.indexOf(": ") + 2));
            assertTrue(card.getFileName().toString().startsWith("postcard_"), saved);
            // The raw screenshot is the only file in screenshots not named postcard_.
            Path shot = files("screenshots").stream().filter(p -> !p.getFileName().toString().startsWith("postcard_")).findFirst().orElseThrow();
            // "describe plaza" is the build template with the region filled in (2 words), and 3
            // characters is the length of the system prompt "sys".
            String caption = "Reply #1 to \"describe plaza\": you said 2 words in 2 messages so far, after a system prompt of 3 characters.";
            // Rebuilding the card from the raw screenshot with a default PostcardConfig must give
            // exactly the saved image.
            assertSameImage(PostcardGenerator.generate(ImageIO.read(shot.toFile()), new PostcardInfo("plaza", 9.5, caption),
                    new PostcardConfig()).image(), ImageIO.read(card.toFile()));

            h.run(".hit 2 65 10");
            // A second shot right after the first gets no commentary, yet the postcard screen
            // still opens.
            assertTrue(TestGame.saw(h, "Commentary on cooldown; only screenshot generated"), h.output().toString());
            assertTrue(h.waitFor("[screen] 明信片", 3000), h.output().toString());
            h.run(".click Exit");
            assertTrue(TestGame.saw(h, "[screen] closed"), h.output().toString());
        } finally {
            h.stop();
        }
    }

    @Test
    void commentaryCooldownEndsAfterItsSeconds() throws Exception {
        Host h = TestGame.start(dir, "[camera]\ncamera_ai_cooldown_seconds = 1\n");
        try {
            TestGame.useLocalAi(h);
            TestGame.region(h, "plaza", "0 64 10", "4 66 14");
            h.run(".use");
            h.run(".hit 2 65 10");
            h.run(".hit 2 65 10");
            assertTrue(TestGame.saw(h, "Commentary on cooldown; only screenshot generated"), h.output().toString());
            // 1100 ms is just over the 1-second cooldown set in this test's config.
            Thread.sleep(1100);
            h.run(".hit 2 65 10");
            assertFalse(TestGame.saw(h, "Commentary on cooldown"), h.output().toString());
            // The newest shot is expected to be the last metadata file in name order.
            assertTrue(h.waitFor("文件 " + files("hatate_data/camera_shots").getLast().getFileName(), 3000), h.output().toString());
            assertTrue(h.waitFor("[screen] 明信片", 3000), h.output().toString());
        } finally {
            h.stop();
        }
    }

    @Test
    void leftClickOnTheAirOrAnEntityInTheViewfinderTakesAShot() throws IOException {
        Host h = TestGame.start(dir, null);
        try {
            h.run(".hit");
            // Ten ticks give a screen time to appear, so its absence shows a hit outside the
            // viewfinder takes no shot.
            h.ticks(10);
            assertFalse(TestGame.saw(h, "[screen]"), h.output().toString()); // not in the viewfinder
            h.run(".use");
            h.run(".hit");
            assertTrue(h.waitFor("[screen] 明信片", 3000), h.output().toString());
            h.run(".click Exit");
            h.run("/summon minecraft:pig 0.5 64 3");
            String summoned = h.output().stream().filter(l -> l.contains("Summoned")).findFirst().orElseThrow();
            // The entity id is the text between "(#" and ")" in the summon message.
            h.run(".attack " + summoned.substring(summoned.indexOf("(#") + 2, summoned.indexOf(')')));
            assertTrue(h.waitFor("[screen] 明信片", 3000), h.output().toString());
            // Each shot, air or entity, writes one metadata file.
            assertEquals(2, files("hatate_data/camera_shots").size());
        } finally {
            h.stop();
        }
    }

    private List<Path> files(String sub) throws IOException {
        try (Stream<Path> s = Files.list(dir.resolve(sub))) {
            // Sorting by path gives a stable order, which getLast and get(0) rely on.
            return s.sorted().toList();
        }
    }

    private static void assertSameImage(BufferedImage want, BufferedImage got) {
        // Sizes are compared as "WxH" text so a failure shows both sizes at once.
        assertEquals(want.getWidth() + "x" + want.getHeight(), got.getWidth() + "x" + got.getHeight());
        for (int y = 0; y < want.getHeight(); y++) {
            for (int x = 0; x < want.getWidth(); x++) {
                // Stops at the first differing pixel and names its coordinates.
                if (want.getRGB(x, y) != got.getRGB(x, y)) throw new AssertionError("the card differs at " + x + "," + y);
            }
        }
    }
}
