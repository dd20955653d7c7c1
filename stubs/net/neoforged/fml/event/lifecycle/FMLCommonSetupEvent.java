// Stand-in for FML's FMLCommonSetupEvent: posted on the mod bus once registration has finished.
package net.neoforged.fml.event.lifecycle;

public class FMLCommonSetupEvent extends ParallelDispatchEvent {
}
