/*
 * Marker type that every event posted on the bus must implement.
 */
package club.melvorio.mc.mamizou.core.events;

public interface MamizouEvent {}
