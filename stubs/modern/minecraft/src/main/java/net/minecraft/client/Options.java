// Stand-in for Minecraft 26.1.2's client options: the two settings the mod reads and writes.
package net.minecraft.client;

public class Options {
    public String languageCode = "en_us";
    public boolean onboardAccessibility = true;
}
