package mivelia;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Scanner;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.jar.Manifest;

/**
 * Prepares Java environment assumptions for other objects.
 * This includes: parsing debug instructions; providing
 * objects for "(/dev) null" streams and debug streams;
 * and detecting which version of the JRE is being run.
 */
public final class Constants {

    public static final String VERSION = Launch.EW_VERSION;
    public static final String IMPLEMENTATION = Launch.EW_TITLE;

    public static final String EW = "Encryption Wizard";
    public static final String EWFULL = EW + " - " + IMPLEMENTATION;
    public static final String CONFIG_TAG;
    public static final int[] JRE_VERSION;
    public static final short ORIGIN;

    public static final Path JAR_FILE_PATH;
    public static final String JAR_FILE_NAME;

    public static final String EXTENSION_SINGLE = ".wzd";
    public static final String EXTENSION_ARCHIVE = ".wza";
    public static final String EXTENSION_KEYCHAIN = ".wzk";
    public static final String EXTENSION_BASE64 = ".b64";
    public static final String RESOURCE_NAME = "EncryptionWizard";
    public static final String OFFICE_EMAIL = "support-team@mail.example";

    public enum UserChoice {
        UNKNOWN, NEVER, NO, YES, ALWAYS;

        public final boolean positive(){
            return this == ALWAYS || this == YES;
        }
        public final boolean negative(){
            return this == NEVER || this == NO;
        }

        /**
         * Matches by ordinal, so reordering the constants changes how stored ints map back;
         * out-of-range values give UNKNOWN.
         */
        public static final UserChoice fromint(final int q) {
            UserChoice out = UNKNOWN;
            for (UserChoice val : UserChoice.values()) {
                if (val.ordinal() == q) {
                    out = val;
                    break;
                }
            }
            return out;
        }
    }
    /**
     * Enumerated status values for some of the data types.
     * <table> <caption>LocalStatus Details</caption>
     *  <tr><td rowspan="1" colspan="1">ERRORSOFT</td><td rowspan="1" colspan="1">-3</td></tr>
     *  <tr><td rowspan="1" colspan="1">ERRORHARD</td><td rowspan="1" colspan="1">-2</td></tr>
     *  <tr><td rowspan="1" colspan="1">CANCEL</td><td rowspan="1" colspan="1">-1</td></tr>
     *  <tr><td rowspan="1" colspan="1">UNKNOWN</td><td rowspan="1" colspan="1"> 0</td></tr>
     *  <tr><td rowspan="1" colspan="1">OKAY</td><td rowspan="1" colspan="1"> 2</td></tr>
     * </table>
     */
    public enum LocalStatus {
        /**
         * Declaration order, not value, drives okay() and error(): okay() is true only for OKAY,
         * and error() only for ERRORSOFT and ERRORHARD.
         */
        ERRORSOFT(-3), ERRORHARD(-2), CANCEL(-1), UNKNOWN(0), OKAY(2);
        public final int value;
        LocalStatus(int incl){
            this.value =incl;
        }
        public final boolean okay(){
            return this.compareTo(OKAY) >=0;
        }
        public final boolean error() {
            return this.compareTo(CANCEL) < 0;
        }
    }

    public static final boolean isDebug(){
        // Reference comparison is reliable here because the value is always a boxed literal or
        // Boolean.valueOf result.
        return _isDebug == Boolean.TRUE;
    }
    public static final boolean isDebug(String key){
        return isDebugVal(key) != null;
    }
    public static final String isDebugVal(String key) {
        // Without any mivelia.debug switch, every key reads as unset.
        if(_isDebug != Boolean.TRUE || key == null || key.isEmpty())
            return null;
        return _isDebugValues.get(key);
    }

    /**
     * @return the shared "null" output sink.
     */
    public static OutputStream nullsink(){ return Launch.devnull.sink; }

    /**
     * @return a PrintStream created from the OutputStream sink.
     */
    public static PrintStream nullsinkprinter(){ return Launch.devnull.sinkprint; }

    /**
     * @return the shared empty input source.
     */
    public static InputStream nullsource(){ return Launch.devnull.source; }

    /**
     * Short-cut for the common "launch" debugging case.
     * @param m generic trace debugging comments without colons,
     *      spaces otherwise are fine.
     * @return optionally not-null, PrintStream
     */
    public static PrintStream debugLaunch(String m){
        return toggledPrefixed("launch", System.err, "!!" + m);
    }

    /**
     * Default action for the method just below, writing to
     * the error stream and prefixed with the upper-cased key.
     * @param key   to check {@link #isDebug(String)} for the
     *              resultant meaning
     * @return PrintStream representing either the
     *      "null" output destination, or a non-null (not hidden)
     *      destination.
     */
    public static PrintStream toggledPrefixed(String key){
        // The key must be non-null here, unlike isDebug(String), which tolerates null.
        return toggledPrefixed(key, System.err, key.toUpperCase(Locale.US));
    }

    /**
     * PrintStream representing either the "null" output
     * destination, or a non-null (not hidden) destination. This
     * is determined by the result of {@link #isDebug(String)}
     * for the {@param key} in question.
     * @param key   to check {@link #isDebug(String)} for the
     *              resultant meaning
     * @param out   to provide error stream alternative
     * @param msg   comment to prepend line-numbered messages
     * @return optionally not-null, PrintStream
     */
    public static PrintStream toggledPrefixed(String key, OutputStream out, String msg){
        if(!isDebug(key))
            return Launch.devnull.sinkprint;
        // Depth 2 makes each prefix report the line that called println or format on the returned
        // stream.
        return makePrefixed(2, out, msg);
    }

    /* prefixes each line with the process id, the message and the caller's line number */
    private static PrintStream makePrefixed(int frame, OutputStream out, String msg){
        String pre = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
        // The process id comes from the JVM name "pid@host"; it is cut to at most 8 characters so
        // the prefix stays short.
        if (pre.length() >= 8) pre = pre.substring(0, 8);
        // The "{%d}" slot is filled per line with the caller's line number, giving e.g.
        // "<1234>!!msg{57} ".
        final String pre_ = '<'+ pre +'>'+ msg + "{%d} ";
        return new PrintStream(out, true) {
            private String pre(){
                // frame 0 is this pre() helper. makePrefixed passes 2, which walks past
                // pre() and the overridden println/format, landing on the code that called println
                // or format on this stream.
                int line = Constants.callerStackElement(frame).getLineNumber();
                return String.format(pre_, line);
            }
            @Override
            public PrintStream format(String format, Object... args) {
                format = pre() + format;
                return super.format(format,args);
            }

            @Override
            public void println(String x) {
                x = pre() + x;
                super.println(x);
            }

            // Closing only flushes, so the wrapped stream, often System.err, stays open when the
            // caller closes the prefixed printer.
            @Override
            public void close() {
                super.flush();
            }
        };
    }

    /**
     * @param k String key for debugging level selection of
     *          application scoped debugging switches
     * @return the error stream or the "null" stream
     */
    public static PrintStream toggledErr(String k) {
        if (isDebug(k))
            return System.err;
        return Launch.devnull.sinkprint;
    }


    /**
     * Implementation detail for method
     * {@link #makePrefixed(int, OutputStream, String)}
     * @param frame value of depth to reach from the call to
     *              this method
     * @return StackTraceElement that is deeper from this
     *      method's frame, as stated by the stack trace.
     */
    private static final StackTraceElement callerStackElement(int frame){
        // The stack is scanned until this method's own frame is found; counting starts after it,
        // so frame 0 is the immediate caller of callerStackElement. Returns null when the stack is
        // too shallow, which would throw in pre().
        boolean mode = false;
        for (final StackTraceElement ste : Thread.currentThread().getStackTrace())
            if (mode) {
                if (frame == 0) return ste;
                frame--;
            }else if (ste.getMethodName().equals("callerStackElement"))
                mode = true;
        return null;
    }


    private static final Map<String, String> _isDebugValues = new HashMap<>();

    private static final int
            I_config_tag_str =0,
            I_jar_name_str =1,
            I_jar_path =2,
            I_origin_short =3,
            I_debug_bool =4,
            I_vers_intarr =5;

    private static final Boolean _isDebug;
    static {
        // initialize fills these slots so the static finals are each assigned exactly once here,
        // whichever path it takes.
        Object[] init = new Object[6];
        PrintStream fatal = System.err;
        boolean debug = initialize(fatal, init);
        CONFIG_TAG = (String) init[I_config_tag_str];
        JAR_FILE_NAME = (String) init[I_jar_name_str];
        JAR_FILE_PATH = (Path) init[I_jar_path];
        // Boxed as Integer by initialize and narrowed here; initialize keeps it within
        // 0..Short.MAX_VALUE, so the narrowing never changes the value.
        ORIGIN = ((Integer) init[I_origin_short]).shortValue();
        _isDebug = (Boolean) init[I_debug_bool];
        JRE_VERSION = (int[]) init[I_vers_intarr];
        if(debug) {
            fatal.print("++cnsts>>>> ");
            fatal.format((Locale)null,"JRE %d.%d.%d\n",
                    JRE_VERSION[0],JRE_VERSION[1],JRE_VERSION[2]);
            fatal.print("++cnsts>>>> ");
            fatal.println(EWFULL);
            fatal.print("++cnsts>>>> ");
            fatal.print(VERSION);
            fatal.print("::");
            fatal.println(BuildConfig.source);
            fatal.print("++cnsts>> final JAR path is ");
            fatal.println(JAR_FILE_NAME);
        }
    }

    /**
     * Used to initialize static constants along with any other
     * initialization steps that should not be done more than once
     * @param fwarn   PrintStream to write errors
     * @param ref constant Object references to set
     * @return whether "launch" debugging is enabled
     */
    private static boolean initialize(PrintStream fwarn, Object[] ref){
        // When the system property mivelia.load.IF is "true", every constant gets a fixed, non-null
        // placeholder (except the JAR path) and no JRE, origin or JAR probing happens.
        if(Boolean.getBoolean("mivelia.load.IF")){
            ref[I_jar_name_str] = ""; /* non-null filename */
            ref[I_config_tag_str] = "";
            ref[I_jar_path] = null;
            ref[I_origin_short] = 0;
            ref[I_debug_bool] = false;
            ref[I_vers_intarr] = new int[]{0,0,0};
            return false;
        }
        boolean isDebugged = false;

            /* debug switches: comma separated key[:value] pairs */
        String val = System.getProperty("mivelia.debug","");
        // Any non-empty mivelia.debug value turns debugging on, even one with no "launch" key.
        Boolean isDebugged_ = val.isEmpty() ? false : true;
        ref[I_debug_bool] = isDebugged_;
        if(isDebugged_){
            try (Scanner sc = new Scanner(val).useDelimiter(",\\s*")){
                while(sc.hasNext()){
                    // Split at the first colon only, so "key:a:b" maps key to "a:b"; a bare key
                    // maps to "", which isDebug(String) still counts as set.
                    String[] keyval = sc.next().split(":",2);
                    _isDebugValues.put(keyval[0], (keyval.length > 1 ? keyval[1] : ""));
                }
            }catch (NoSuchElementException ignore){
            }catch (IndexOutOfBoundsException| IllegalStateException ex){
                fwarn.format("failed mivelia.debug:  %s::%s\n", ex.getClass().getName(), ex.getMessage());
            }
            // Only the "launch" key enables the init-time debug output here and in the static
            // block.
            isDebugged = _isDebugValues.get("launch") != null;

            if(isDebugged){
                fwarn.println("++cnsts>> debug map as follows:");
                for(Map.Entry<String,String> m : _isDebugValues.entrySet())
                    fwarn.format("++cnsts>>   %s:%s\n", m.getKey(), m.getValue());
                fwarn.println("++cnsts>> debug map ends");
            }
        }

        val = System.getProperty("java.version");

            /* JRE version as {major, minor, update}; a leading "1." is dropped */
        final boolean debug_ = isDebugged;
        // Any token that is not a number counts as 0 rather than failing startup, so "17-ea" gives
        // major 0.
        Function<String,Integer> pn = (token) -> {
            int i = 0;
            try {
                i = Integer.parseInt(token);
            } catch (NumberFormatException nfe) {
                if (debug_) {
                    fwarn.println(nfe.getClass().getName());
                    fwarn.println(nfe.getMessage());
                }
            }
            return i;
        };

        int[] arr = new int[]{0,0,0};
        // Examples: "1.8.0_292" gives {8, 0, 292}; "11.0.2" gives {11, 0, 2}; "17" gives {17, 0,
        // 0}. A leading "1" is treated as the legacy prefix and dropped.
        String[] vers = val.split("\\.");
        try {
            int i = pn.apply(vers[0]);
            if(vers.length > 1){
                int j = pn.apply(vers[1]);
                if(vers.length > 2){
                    String token = vers[2];
                    int k = token.indexOf('_');
                    // The part after '_' is kept only when something follows it; "0_292" becomes
                    // "292", while "0_" is parsed as is and falls back to 0.
                    if(k != -1 && ++k < token.length()){
                            /* keep the leading digits after the '_' */
                        token = token.substring(k);
                        k = 0;
                        // Trailing non-digits are cut, so "292-b10" keeps just "292".
                        while(k < token.length() && Character.isDigit(token.charAt(k)))
                            k++;
                        token = token.substring(0,k);
                    }
                    k = pn.apply(token);
                    if(i == 1){
                        arr[0] = j;
                        arr[2] = k;
                    }else{
                        arr[0] = i;
                        arr[1] = j;
                        arr[2] = k;
                    }
                }else{
                    if(i == 1){
                        arr[0] = j;
                    }else{
                        arr[0] = i;
                        arr[1] = j;
                    }
                }
            }else{
                if(i != 1)
                    arr[0] = i;
            }
        } catch (NumberFormatException nfe) {
            fwarn.println(nfe.getClass().getName());
            fwarn.println(nfe.getMessage());
        }
        ref[I_vers_intarr] = arr;

            /* origin from the "m" field of BuildConfig.source */
        int o;
        String[] elems = BuildConfig.source.split("\\:");
        try{
            String tupl = elems[1];
            // The second colon field of BuildConfig.source must start with 'm'; "m62" gives origin
            // 62. Anything else, a negative value, or one above Short.MAX_VALUE gives 0.
            if(tupl.charAt(0) == 'm'){
                tupl = tupl.substring(1);
                o = Integer.parseInt(tupl, 10);
                if(o < 0 || o > Short.MAX_VALUE)
                    o = 0;
            }else
                o = 0;
        }catch (NumberFormatException ignore){
            o = 0;
        }
        ref[I_origin_short] = o;
     
            /* JAR location and manifest Short-Name */
        String shortName = null;
        String jName = null;
        Path outPath = null;
        try {
            Self.GetSourceResults sout = Self.getSourceProbe();
            if(sout.jar != null){
                outPath = sout.path;
                jName = sout.path.toString();
                // The manifest Short-Name attribute, lower-cased, becomes CONFIG_TAG; a missing or
                // empty value falls back to "standard" below.
                shortName = Optional.ofNullable(sout.jar.getManifest())
                        .map(Manifest::getMainAttributes)
                        .map(a -> a.getValue("Short-Name"))
                        .filter(((Predicate<String>) String::isEmpty).negate())
                        .map(String::toLowerCase)
                        .orElse(null);
            }
        } catch (Exception ex) {
            // JAR probe failures are only logged when any mivelia.debug switch is set; otherwise
            // they abort class initialization.
            if(isDebugged_){
                fwarn.println("++cnsts>> JAR error "+ex.getClass().getName()+": "+ex.getMessage());
                ex.printStackTrace();
            }else
                throw new ExceptionInInitializerError(ex);
        }finally {
            // Without a Short-Name, the JAR name is also replaced by "(UNKNOWN_LOCATION)" even if
            // the probe found a path, so JAR_FILE_PATH may still be non-null.
            if (shortName == null) {
                shortName = "standard";
                jName = "(UNKNOWN_LOCATION)";
            }
            ref[I_config_tag_str] = shortName;
            ref[I_jar_name_str] = jName;
            ref[I_jar_path] = outPath;
        }

        return isDebugged;
    }

}
