/*
 * Right after start, GameCanvas.musicPlayer is a started player of audio/midi. The "mm" resource,
 * read through GameSave.readPng with length 3227, parses with Java Sound as a MIDI sequence of
 * positive tick length.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Player;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class MenuMusicTest {
    @Test
    public void theMenuStartsAMidiPlayerOnTheMenuMusic() throws Exception {
        Phone.start();
        Player player = GameCanvas.musicPlayer;
        assertNotNull(player);
        assertEquals("audio/midi", player.getContentType());
        assertEquals(Player.STARTED, player.getState());

        byte[] music = new GameSave().readPng("mm", 3227);
        Sequence sequence = MidiSystem.getSequence(new ByteArrayInputStream(music));
        assertTrue(sequence.getTickLength() > 0);
    }
}
