// Stand-in for Minecraft 1.21.1's net.minecraft.network.RegistryFriendlyByteBuf (type only; no registry access needed here).
package net.minecraft.network;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    public RegistryFriendlyByteBuf() {}
}
