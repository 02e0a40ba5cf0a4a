/*
 * Runs a full round trip against a local highscore server: an empty online table first, then a
 * game that ends with a set score, its submission and the returned rank, and finally the error the
 * game shows once the server is stopped. The game reaches the server only through the upload
 * attributes written into a temporary descriptor.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Test;

/** With the upload on, a score goes through the game's own request to the local stand-in. */
public class UploadTest {
    /**
     * Static so the class-level teardown can stop it even when the test fails.
     */
    static HighscoreServer server;

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /**
     * Polls up to 20 seconds until text is on screen and no submission is in flight, so the lines
     * read are the final reply.
     */
    static String[] text(final GameCanvas2 game) throws Exception {
        Harness.waitFor(new Harness.Check() {
            public boolean done() throws Exception {
                return ((Boolean) Harness.get(game, "showingText")).booleanValue() && !((Boolean) Harness.get(game, "submitting")).booleanValue();
            }
        }, 20000);
        return (String[]) Harness.get(game, "wrappedLines");
    }

    @Test
    public void submittedScoreComesBackWithItsRank() throws Exception {
        // Port 0 lets the system pick a free port, which the descriptor then takes from port().
        server = new HighscoreServer(0);
        server.start();
        File jad = File.createTempFile("upload", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: Game, , Main\nMIDlet-Name: Game\nMIDlet-Vendor: Game developers\nMIDlet-Version: 1.0.0\n"
                + "ms-highscoreUpload: 1\nProvisionX-Highscore-Url: http://127.0.0.1:" + server.port() + "/\n"
                + "ProvisionX-Highscore-gameCode: game\nProvisionX-Highscore-portalCode: local\n");
        out.close();
        final GameCanvas2 game = Harness.start(jad.getPath());
        Harness.toMainMenu();
        Harness.choose("High scores");
        Harness.choose("Online scores");
        assertEquals(Arrays.asList("No scores yet"), Arrays.asList(text(game)));
        Harness.back();
        Harness.back();

        final CampaignScreen s = Harness.newGame();
        s.playerBattler.score = 700;
        s.playerBattler.lives = -1;
        s.playerBattler.hp = 1;
        s.partnerBattler.score = 0;
        Harness.wanderUntil(new Harness.Check() {
            public boolean done() throws Exception {
                return s.screenId == 7;
            }
        });
        Harness.pressUntilState(Harness.LEFT_SOFT, 7);
        Harness.pressUntilState(Harness.FIRE, 3);
        Harness.choose("Send your score to the online table?");
        // the partner may pick up gold on the way, so the entry holds the score the game sent
        assertEquals(Arrays.asList("Your rank: 1", "", "1. PILOT " + Harness.get(GameCanvas2.class, "lastScore")), Arrays.asList(text(game)));

        // With the server gone, the same listing request fails and the game shows its connection
        // error.
        server.stop();
        Harness.back();
        Harness.choose("High scores");
        Harness.choose("Online scores");
        assertEquals(Arrays.asList("The connection failed."), Arrays.asList(text(game)));
    }
}
