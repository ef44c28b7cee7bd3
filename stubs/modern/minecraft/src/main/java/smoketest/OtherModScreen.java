// Stand-in for a screen of another mod with hard-coded English text, which the smoke test opens.
package smoketest;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class OtherModScreen extends Screen {
    public OtherModScreen() {
        super(Component.literal("Welcome back, brave explorer of the deep caves"));
    }
}
