// Stand-in for the game's RenderPipelines: the names of the GUI's drawing pipelines.
package net.minecraft.client.renderer;

public final class RenderPipelines {
    /**
     * A plain name here; the game's constant is a RenderPipeline.
     */
    public static final String GUI_TEXTURED = "gui_textured";

    private RenderPipelines() {
    }
}
