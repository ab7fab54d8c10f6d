import java.util.TimerTask;

/**
 * Repaints the canvas once, a while after the phone has shown it again.
 */
public final class RepaintTask extends TimerTask
{
    private final GameCanvas canvas;

    public RepaintTask(GameCanvas aCanvas)
    {
        canvas = aCanvas;
    }

    public final void run()
    {
        canvas.repaint();
    }
}
