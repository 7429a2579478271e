// Stand-in for the host API (Minecraft 1.21.1 / NeoForge 21.1), written from this project's callers.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    public int width;
    public int height;
    protected Minecraft minecraft;
    protected Font font;
    private final List<Button> buttons = new ArrayList<>();

    protected Screen(Component title) { this.title = title; }

    /** Called by the client each time the screen opens. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        buttons.clear();
        init();
    }

    protected void init() {}

    protected <T extends Button> T addRenderableWidget(T widget) {
        buttons.add(widget);
        return widget;
    }

    /**
     * The game's method covers every child listener, not only buttons.
     */
    public List<Button> children() { return buttons; }

    /** Escape. */
    public void onClose() { minecraft.setScreen(null); }

    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) { return false; }

    public boolean isPauseScreen() { return true; }

    public void tick() {}

    /** Draws the buttons as [label]. */
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        // The game's screen draws a background and every renderable; this stub prints only button
        // labels.
        for (Button button : buttons) graphics.drawString(font, "[" + button.getMessage().getString() + "]", button.getX(), button.getY(), 0xFFFFFF);
    }
}
