// Stand-in for the Patchouli mod's @Mod class, so the host finds the mod id patchouli.
package vazkii.patchouli;

import net.minecraftforge.fml.common.Mod;

@Mod(modid = "patchouli")
public class StandInMod {
}
