// Stand-in for the BetterQuesting mod's @Mod class, so the host finds the mod id betterquesting.
package betterquesting;

import net.minecraftforge.fml.common.Mod;

@Mod(modid = "betterquesting")
public class StandInMod {
}
