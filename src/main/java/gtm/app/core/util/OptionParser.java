package gtm.app.core.util;

/**
 * Command line option parser in the manner of getopt(3)
 *
 * A letter followed by ':' in optstring takes a value, given as "-x 5" or "-x5".
 */
public final class OptionParser {
    private String[] args;
    private String optstring;
    private String optarg;
    private int optind, charind;

    /**
     * Constructor
     *
     * @param args      Command line words
     * @param optstring Option letters, each one that takes a value followed by ':'
     */
    public OptionParser(String[] args, String optstring) {
        this.args = args;
        this.optstring = optstring;
        optind = 0;
        charind = 1;
    }

    /**
     * Get the next option
     *
     * @return The option letter; -1 at the end of the options; -256 for "--help";
     *         '?' for an option missing its value
     */
    public int getopt() {
        optarg = null;
        if (charind == 1) {
            if (optind >= args.length || !args[optind].startsWith("-") || args[optind].length() < 2) {
                return -1;
            }
            if (args[optind].equals("--")) {
                optind++;
                return -1;
            }
            if (args[optind].equals("--help")) {
                optind++;
                return -256;
            }
        }
        String word = args[optind];
        char c = word.charAt(charind++);
        int i = optstring.indexOf(c);
        boolean takesValue = (c != ':' && i >= 0 && i + 1 < optstring.length() && optstring.charAt(i + 1) == ':');

        if (takesValue && charind < word.length()) {
            optarg = word.substring(charind);
            charind = word.length();
        } else if (takesValue) {
            if (optind + 1 >= args.length) {
                System.err.println("Error: option '-" + c + "' requires a value");
                optind++;
                charind = 1;
                return '?';
            }
            optarg = args[++optind];
        }
        if (charind >= word.length()) {
            optind++;
            charind = 1;
        }
        return c;
    }

    /**
     * Get the value of the last option
     *
     * @return Option value, or null
     */
    public String getOptarg() {
        return optarg;
    }
}
