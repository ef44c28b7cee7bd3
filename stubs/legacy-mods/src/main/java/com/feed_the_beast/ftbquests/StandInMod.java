// Stand-in for the FTB Quests mod's @Mod class, so the host finds the mod id ftbquests.
package com.feed_the_beast.ftbquests;

import net.minecraftforge.fml.common.Mod;

@Mod(modid = "ftbquests")
public class StandInMod {
}
