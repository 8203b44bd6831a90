// Stand-in for NeoForge's net.neoforged.neoforge.registries.RegisterEvent: the host posts one on each mod bus;
// every DeferredRegister listening there then registers its entries.
package net.neoforged.neoforge.registries;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterEvent extends Event implements IModBusEvent {
    public RegisterEvent() {}
}
