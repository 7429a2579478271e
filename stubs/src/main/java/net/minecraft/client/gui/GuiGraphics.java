// Stand-in for the host API (Minecraft 1.21.1 / NeoForge 21.1), written from this project's callers.
package net.minecraft.client.gui;

import java.util.Map;
import java.util.TreeMap;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Draws text only: rows ordered by y, what lies outside the scissor area is not drawn. */
public class GuiGraphics {
    private final Map<Integer, String> rows = new TreeMap<>();
    private int top = Integer.MIN_VALUE;
    private int bottom = Integer.MAX_VALUE;

    public void fill(int x1, int y1, int x2, int y2, int color) {}

    public void enableScissor(int x1, int y1, int x2, int y2) {
        top = y1;
        bottom = y2;
    }

    public void disableScissor() {
        top = Integer.MIN_VALUE;
        bottom = Integer.MAX_VALUE;
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) { drawString(font, text.getString(), x, y, color); }

    public void drawString(Font font, FormattedCharSequence text, int x, int y, int color) { drawString(font, text.text(), x, y, color); }

    public void drawString(Font font, String text, int x, int y, int color) {
        if (y >= top && y < bottom) rows.merge(y, text, (left, right) -> left + " " + right);
    }

    public String text() { return String.join("\n", rows.values()); }
}
