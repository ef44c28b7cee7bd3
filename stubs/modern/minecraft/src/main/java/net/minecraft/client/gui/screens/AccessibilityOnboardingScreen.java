// Stand-in for Minecraft 26.1.2's first-launch accessibility prompt.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class AccessibilityOnboardingScreen extends Screen {
    public AccessibilityOnboardingScreen() {
        super(Component.literal("Accessibility"));
    }
}
