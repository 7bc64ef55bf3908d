package SimpleChat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Runs real peers the way the README starts them, each in its own folder inside the network
 * namespace that netns.sh makes, and checks what they print. The methods run in name order on
 * the same two peers, alice and bob.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest
{
    private static Peer alice;
    private static Peer bob;

    @BeforeClass
    public static void startPeers() throws Exception
    {
        alice = new Peer("alice");
        bob = new Peer("bob");
    }

    @AfterClass
    public static void stopPeers()
    {
        // alice has already quit in i_quit, so this only matters if a test failed before that.
        alice.process.destroyForcibly();
        bob.process.destroyForcibly();
    }

    @Test
    public void a_start() throws Exception
    {
        alice.expect("*** You are known as: alice");
        alice.expect("Joining group: DefaultGroup");
        alice.expect("Ready to send messages.");
        bob.expect("Ready to send messages.");
    }

    @Test
    public void b_chat() throws Exception
    {
        alice.typeUntilHeard("hello", bob, ">alice: hello");
        bob.type("hi alice");
        alice.expect(">bob: hi alice");
    }

    @Test
    public void c_nick() throws Exception
    {
        alice.type("/nick");
        alice.expect("Your nick is: alice");
        alice.type("/nick ally");
        alice.expect("*** You are known as: ally");
        bob.expect(">alice changed his/her nick to: ally");
        alice.type("still here");
        bob.expect(">ally: still here");
    }

    @Test
    public void d_join() throws Exception
    {
        alice.type("/join room");
        bob.type("/join room");
        alice.expect("Ready to send messages.");
        bob.expect("Ready to send messages.");
        alice.typeUntilHeard("in room", bob, ">ally: in room");

        // alice still listens on room, but DefaultGroup is her current group again.
        alice.type("/join DefaultGroup");
        alice.expect("Trying to change to 'DefaultGroup'");
        alice.expect("Group changed succesfully");
        bob.type("room only");
        bob.expect(">bob: room only");
        bob.type("/join DefaultGroup");
        bob.type("back");
        // What bob typed while room was his group must not reach alice before his line in
        // DefaultGroup.
        assertFalse(alice.expect(">bob: back").contains("room only"));
        alice.type("/join room");
        alice.expect("Group changed succesfully");
    }

    @Test
    public void e_current() throws Exception
    {
        alice.type("/current");
        alice.expect("room is current group");
    }

    @Test
    public void f_list() throws Exception
    {
        alice.type("/list");
        // The list has no end marker, so the reply to /current marks where it stops.
        alice.type("/current");
        String listed = alice.expect("room is current group");
        assertTrue(listed, listed.contains("\nDefaultGroup\n") && listed.contains("\nroom\n"));
    }

    @Test
    public void g_leave() throws Exception
    {
        alice.type("/leave");
        alice.expect("Leaving Group room");
        alice.expect("Group changed succesfully");
        alice.type("/current");
        alice.expect("DefaultGroup is current group");
        alice.type("/leave");
        alice.expect("joined to DefaultGroup");
    }

    @Test
    public void h_help() throws Exception
    {
        // An empty line and a bare slash must print the help too.
        for (String line : new String[] {"/help", "/", ""})
        {
            alice.type(line);
            alice.expect("/current - shows the current active group");
        }
    }

    @Test
    public void i_quit() throws Exception
    {
        alice.type("/quit");
        alice.expect("Leaving DefaultGroup");
        bob.expect(">ally has left");
        alice.expect("closing connections..");
        alice.expectExit();
    }

    @Test
    public void j_startWithoutNickAndQuitBeforeReady() throws Exception
    {
        Peer peer = new Peer();
        peer.expect("*** You are known as: ChatUser");
        // Reads the rest of the nick line, so the default nick must end in one to three digits, as
        // in ChatUser42.
        assertTrue(peer.expect("\n").matches("\\d{1,3}"));
        peer.type("too early");
        peer.type("/quit");
        peer.expect("Not connected to group: DefaultGroup");
        peer.expect("closing connections..");
        peer.expectExit();
    }

    /** One peer process and all that it has printed on standard output. */
    static class Peer
    {
        final Process process;
        /**
         * A StringBuffer, since the reader thread appends while the test thread searches it.
         */
        private final StringBuffer out = new StringBuffer();
        private int mark;

        Peer(String... args) throws Exception
        {
            File dir = Files.createTempDirectory("peer").toFile();
            String classPath = new File("target/classes").getAbsolutePath() + ":"
                + new File("target/lib").getAbsolutePath() + "/*";
            List<String> command = new ArrayList<>(Arrays.asList("ip", "netns", "exec", "simplechat",
                "java", "-Djava.system.class.loader=Java8PackageLoader", "-cp", classPath, "SimpleChat.Chat"));
            command.addAll(Arrays.asList(args));
            ProcessBuilder builder = new ProcessBuilder(command).directory(dir)
                .redirectError(new File(dir, "stderr.log"));
            // Without DISPLAY, JXTA asks on the console, and the wait for "[no]: " below relies on
            // that.
            builder.environment().remove("DISPLAY");
            process = builder.start();
            Thread reader = new Thread(() -> {
                try (Reader in = new InputStreamReader(process.getInputStream()))
                {
                    char[] buffer = new char[4096];
                    for (int n; (n = in.read(buffer)) >= 0; )
                        out.append(buffer, 0, n);
                }
                catch (IOException e)
                {
                    // An I/O error lands in the output, so a failing expect shows it.
                    out.append(e);
                }
            });
            // A daemon thread, so a peer that never closes its output does not keep the test JVM
            // alive.
            reader.setDaemon(true);
            reader.start();
            // JXTA's own prompt when no display is there; it throws away what is typed before it.
            expect("[no]: ");
            type("");
        }

        void type(String line) throws IOException
        {
            // Not closed, because closing this writer would close the peer's standard input.
            Writer in = new OutputStreamWriter(process.getOutputStream());
            in.write(line + "\n");
            in.flush();
        }

        /**
         * Types the line again every 20 seconds, as a user would, until the other peer prints text.
         * A propagate pipe does not promise delivery: once, in CI, the first line in a new group
         * did not reach the other peer for two minutes, and later lines did.
         */
        void typeUntilHeard(String line, Peer other, String text) throws Exception
        {
            // Six tries of 20 seconds give the line up to two minutes to be heard.
            for (int tries = 0; tries < 6; tries++)
            {
                type(line);
                if (other.printed(text, 20_000))
                    break;
            }
            // Moves the other peer's mark past the text, or fails after a further 120 seconds.
            other.expect(text);
        }

        /** Waits up to millis for text after what was expected last; false if it is not there. */
        private boolean printed(String text, long millis) throws InterruptedException
        {
            long end = System.currentTimeMillis() + millis;
            while (out.indexOf(text, mark) < 0)
            {
                if (System.currentTimeMillis() > end)
                    return false;
                Thread.sleep(200);
            }
            return true;
        }

        /** Waits for text after what was expected last and returns what came before it. */
        String expect(String text) throws InterruptedException
        {
            if (!printed(text, 120_000))
                fail("'" + text + "' not printed after:\n" + out.substring(mark));
            int at = out.indexOf(text, mark);
            String before = out.substring(mark, at);
            // Later expects search only after this point, so each text must come after the one
            // expected before it.
            mark = at + text.length();
            return before;
        }

        void expectExit() throws InterruptedException
        {
            assertTrue("still running", process.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, process.exitValue());
        }
    }
}
