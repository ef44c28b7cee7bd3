// Stand-in for another mod's screen that draws hard-coded English through the vanilla FontRenderer;
// the smoke test opens it.
package smoketest;

import net.minecraft.client.gui.GuiScreen;

public class OtherModScreen extends GuiScreen {
}
