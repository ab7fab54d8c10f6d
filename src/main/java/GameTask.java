import java.util.TimerTask;

/**
 * The canvas's clock: each tick steps the splash, the falling piece and the exit screen.
 */
public final class GameTask extends TimerTask
{
    private final GameCanvas canvas;

    public GameTask(GameCanvas aCanvas)
    {
        canvas = aCanvas;
    }

    public final void run()
    {
        canvas.onTimerTick();
    }
}
