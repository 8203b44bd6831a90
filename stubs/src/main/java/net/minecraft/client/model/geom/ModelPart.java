// Stand-in for Minecraft 1.21.1's net.minecraft.client.model.geom.ModelPart (type only).
package net.minecraft.client.model.geom;

public final class ModelPart {
}
