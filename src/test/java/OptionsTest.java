/*
 * Checks command-line handling of both main programs by running each as a separate process and
 * reading its exit code and output. It then drives OptionParser directly with a getopt-style
 * option string.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gtm.app.core.util.OptionParser;

import org.junit.Test;

/**
 * The options of both mains, and the parser under them.
 */
public class OptionsTest {

    @Test
    public void badOptionsGiveUsageAndExitCode() throws Exception {
        for (String main : new String[] {"jgtm", "jgtm_proxy"}) {
            String usage = "Usage: " + main + " [OPTION]";
            // TestPeers.run returns the exit code, a newline, then the process output, so each
            // startsWith checks the exit status and contains checks the printed text.
            String out = TestPeers.run(main, "-p", "1");
            assertTrue(out, out.startsWith("255\n") && out.contains(usage));
            out = TestPeers.run(main, "--help");
            assertTrue(out, out.startsWith("0\n") && out.contains(usage));
            out = TestPeers.run(main, "-p", "1", "-z");
            assertTrue(out, out.startsWith("255\n") && out.contains("Invalid option '-z'") && out.contains(usage));
            out = TestPeers.run(main, "-p", "1", "-D", "/no/such/dir");
            assertTrue(out, out.startsWith("255\n") && out.contains("/no/such/dir is not directory"));
        }
    }

    @Test
    public void parserRules() {
        // In "p:x:T" a colon marks an option that takes an argument. "-x5" carries its argument in
        // the same word, "-p" takes the next word "7", and "-Tq" bundles two letters; q comes back
        // as 'q' although the string does not list it. "--" ends parsing, so the last "-T" is
        // never returned.
        OptionParser op = new OptionParser(new String[] {"-x5", "-T", "-p", "7", "-Tq", "--", "-T"}, "p:x:T");
        assertEquals('x', op.getopt());
        assertEquals("5", op.getOptarg());
        assertEquals('T', op.getopt());
        assertEquals('p', op.getopt());
        assertEquals("7", op.getOptarg());
        assertEquals('T', op.getopt());
        assertEquals('q', op.getopt());
        assertEquals(-1, op.getopt());

        // Parsing stops at the first word that is not an option, so the "-T" after "word" is not
        // reached.
        op = new OptionParser(new String[] {"-T", "word", "-T"}, "T");
        assertEquals('T', op.getopt());
        assertEquals(-1, op.getopt());

        // A trailing option that needs an argument yields '?', and the next call gives -1.
        op = new OptionParser(new String[] {"-p"}, "p:");
        assertEquals('?', op.getopt());
        assertEquals(-1, op.getopt());
    }
}
