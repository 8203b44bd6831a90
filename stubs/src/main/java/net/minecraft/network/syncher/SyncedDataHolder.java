// Stand-in for Minecraft 1.21.1's net.minecraft.network.syncher.SyncedDataHolder (type only; Entity implements it).
package net.minecraft.network.syncher;

public interface SyncedDataHolder {
}
