import javax.microedition.media.Manager;

/**
 * The game's sounds, played through the phone's media API: 0 a game starts, 1 the phone or the
 * opponent won, 2 the sound was turned on, 3 a draw, 4 the player won. Nothing sounds while
 * soundOn is false.
 */
public final class SoundManager
{
    public boolean                                  soundOn;

    private final javax.microedition.media.Player[] players = new javax.microedition.media.Player[5];
    private javax.microedition.media.Player         playing;

    public final void init()
    {
        for (int i = 0; i < players.length; i++)
        {
            try
            {
                players[i] = Manager.createPlayer(getClass().getResourceAsStream("/sound" + i + ".wav"), "audio/x-wav");
                players[i].realize();
            }
            catch (Exception e)
            {
                System.out.println("sound " + i + ": " + e);
            }
        }
    }

    public final void play(int aSound)
    {
        if (!soundOn || players[aSound] == null) return;

        stop();
        try
        {
            playing = players[aSound];
            playing.setMediaTime(0);
            playing.start();
        }
        catch (Exception e){}
    }

    public final void stop()
    {
        try
        {
            if (playing != null) playing.stop();
        }
        catch (Exception e){}
    }
}
