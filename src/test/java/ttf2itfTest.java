/*
 * Starts the converter in a child JVM with chosen options and checks the exit code, the printed
 * output and the written file. Each call to run overwrites the shared exitcode and printed fields,
 * so every check reads them right after its own run. Output files go to a per-test temporary
 * directory through out, and read first checks that every line ends in CRLF before returning the
 * text. The tests cover text and symbol output, offset and scale arithmetic, and the failure
 * cases.
 */
import java.io.File;
import java.nio.file.Files;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Runs ttf2itf as users do, in a child JVM, since main ends in System.exit. The fonts are the
 * system's installed ones: DejaVu Sans and FontAwesome.
 */
class ttf2itfTest {

    @TempDir
    File dir;

    /**
     * Holds the exit code and the merged stdout/stderr of the latest run, and is used as the
     * failure message in assertions.
     */
    private int exitcode;
    private String printed;

    /**
     * Matches the geometry record for character 065: a start point followed by at least one line
     * point, then ELIN, with coordinates as signed decimals.
     */
    private static final Pattern GEOMETRY_A=Pattern.compile(
        "\r\nOBJE 06501 065\r\nSTPT [-0-9.]+ [-0-9.]+\r\n(LIPT [-0-9.]+ [-0-9.]+\r\n)+ELIN\r\n");

    private String out(String name) {
        return new File(dir,name).getPath();
    }

    private void run(String argv[]) throws Exception {
        // Five fixed slots come before the user arguments: the java executable, the headless flag,
        // -cp, the class path and the main class name.
        String cmd[]=new String[argv.length+5];
        // Uses the java binary of the JVM that runs the tests, so the child runs on the same
        // runtime.
        cmd[0]=System.getProperty("java.home")+File.separator+"bin"+File.separator+"java";
        cmd[1]="-Djava.awt.headless=true";
        cmd[2]="-cp";
        // Passes the test class path, so the child finds the ttf2itf class and its dependencies.
        cmd[3]=System.getProperty("java.class.path");
        cmd[4]="ttf2itf";
        System.arraycopy(argv,0,cmd,5,argv.length);
        // Merging stderr into stdout lets one read collect both the usage text and the failure
        // messages.
        Process p=new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Reads all output before waitFor, so the child cannot block on a full pipe while this
        // side waits.
        printed=new String(p.getInputStream().readAllBytes());
        exitcode=p.waitFor();
    }

    private String read(String name) throws Exception {
        String content=new String(Files.readAllBytes(new File(dir,name).toPath()));
        // every line ends with CRLF
        assertTrue(content.endsWith("\r\n"));
        // After all CRLF pairs are removed, no bare LF may remain.
        assertEquals(-1,content.replace("\r\n","").indexOf('\n'));
        return content;
    }

    // x and y of the first point of character A's first subpath
    private double[] firstPointOfA(String content) {
        // The part after the first 065 geometry header begins with the start point, so its first
        // line is "x y". If the header is missing, indexing [1] throws.
        String line=content.split("\r\nOBJE 06501 065\r\nSTPT ")[1].split("\r\n")[0];
        String xy[]=line.split(" ");
        return new double[] {Double.parseDouble(xy[0]),Double.parseDouble(xy[1])};
    }

    @Test
    void writesTextFont() throws Exception {
        run(new String[] {"-font","DejaVu Sans","-style","plain","-output",out("plain.itf"),"-size","10"});
        assertEquals(0,exitcode,printed);
        String content=read("plain.itf");
        assertTrue(content.startsWith("SCNT\r\n"
            + "Text Font familiy=DejaVu Sans,name=DejaVu Sans,style=plain,size=10,scale=1.0\r\n"
            + "////\r\nMTID ExtendedSymbology08\r\nMODL ExtendedSymbology08\r\nTOPI ExtendedSigns\r\n"
            + "TABL Font\r\nOBJE 1 DejaVu Sans-plain 1 3.33\r\nETAB\r\nTABL FontChar\r\n"));
        assertTrue(content.contains("\r\nOBJE 065 1 65 6.765625\r\n"));
        assertTrue(content.contains("\r\nTABL FontChar_Surface\r\nOBJE 033 033\r\n"));
        assertTrue(content.contains("\r\nOBJE 065 065\r\n"));
        assertTrue(GEOMETRY_A.matcher(content).find());
        assertTrue(content.endsWith("\r\nETAB\r\nETOP\r\nEMOD\r\nENDE\r\n"));

        // The style takes a comma-separated list; the reported name and the Font object name both
        // become the bold oblique face.
        run(new String[] {"-font","DejaVu Sans","-style","bold,italic","-output",out("bolditalic.itf"),"-size","10"});
        assertEquals(0,exitcode,printed);
        content=read("bolditalic.itf");
        assertTrue(content.contains(",name=DejaVu Sans Bold Oblique,style=bold,italic,size=10,"));
        assertTrue(content.contains("\r\nOBJE 1 DejaVu Sans Bold Oblique-bold,italic 1 3.33\r\n"));
    }

    @Test
    void writesSymbolFont() throws Exception {
        run(new String[] {"-font","DejaVu Sans","-style","symbol","-output",out("symbol.itf"),"-size","10"});
        assertEquals(0,exitcode,printed);
        String content=read("symbol.itf");
        assertTrue(content.startsWith("SCNT\r\n"
            + "Symbol Font familiy=DejaVu Sans,name=DejaVu Sans,style=plain,size=10,scale=1.0\r\n"));
        assertTrue(content.contains("\r\nTABL Symbol\r\nOBJE 033 33 0\r\n"));
        assertTrue(content.contains("\r\nOBJE 065 65 0\r\n"));
        assertTrue(content.contains("\r\nTABL Symbol_Surface\r\nOBJE 033 033 @ @\r\n"));
        assertTrue(content.contains("\r\nOBJE 065 065 @ @\r\n"));
        assertTrue(GEOMETRY_A.matcher(content).find());
        assertTrue(content.endsWith("\r\nETAB\r\nETOP\r\nEMOD\r\nENDE\r\n"));

        // FontAwesome has glyphs only at 0xF000..0xF0FF: ids start again from 000
        run(new String[] {"-font","FontAwesome","-style","symbol","-output",out("awesome.itf")});
        assertEquals(0,exitcode,printed);
        content=read("awesome.itf");
        assertTrue(content.contains("\r\nTABL Symbol\r\nOBJE 000 0 0\r\n"));
        assertTrue(content.contains("\r\nTABL Symbol_Surface\r\nOBJE 000 000 @ @\r\n"));
        assertTrue(content.contains("\r\nTABL Symbol_Surface_Geometry\r\nOBJE 00001 000\r\nSTPT "));
    }

    @Test
    void movesAndScalesPoints() throws Exception {
        run(new String[] {"-font","DejaVu Sans","-style","plain","-output",out("base.itf"),"-size","10"});
        assertEquals(0,exitcode,printed);
        double base[]=firstPointOfA(read("base.itf"));

        run(new String[] {"-font","DejaVu Sans","-style","plain","-output",out("moved.itf"),"-size","10",
            "-offsetx","-0.5","-offsety","0.2","-scale","2"});
        assertEquals(0,exitcode,printed);
        double moved[]=firstPointOfA(read("moved.itf"));
        // offsets are factors of the size, then everything is scaled
        assertEquals((base[0]-5.0)*2.0,moved[0],1e-9);
        assertEquals((base[1]+2.0)*2.0,moved[1],1e-9);

        // sizes below 10 are processed at 10 and scaled down
        run(new String[] {"-font","DejaVu Sans","-style","plain","-output",out("small.itf"),"-size","5"});
        assertEquals(0,exitcode,printed);
        String content=read("small.itf");
        // the base line is 0.333 of size 5
        assertTrue(content.contains("\r\nOBJE 1 DejaVu Sans-plain 1 1.665\r\n"));
        double small[]=firstPointOfA(content);
        // Size 5 is handled at 10 and scaled by 0.5, so every coordinate is half the size-10
        // value.
        assertEquals(base[0]/2.0,small[0],1e-9);
        assertEquals(base[1]/2.0,small[1],1e-9);
    }

    @Test
    void failsWithUsageOrMessage() throws Exception {
        // Without -output, the run stops with the usage text and exit code 1.
        run(new String[] {"-font","DejaVu Sans","-style","plain"});
        assertEquals(1,exitcode);
        assertTrue(printed.contains("usage:"));

        // An unknown style also prints usage, and no output file is left behind.
        run(new String[] {"-font","DejaVu Sans","-style","fancy","-output",out("fancy.itf")});
        assertEquals(1,exitcode);
        assertTrue(printed.contains("usage:"));
        assertFalse(new File(dir,"fancy.itf").exists());

        run(new String[] {"-font","DejaVu Sans","-style","plain","-output",out("abc.itf"),"-size","abc"});
        assertEquals(1,exitcode);
        assertTrue(printed.contains("-size should be of type integer"));
        assertTrue(printed.contains("ends with failure"));
        assertFalse(new File(dir,"abc.itf").exists());

        // The parent directory does not exist, so opening the output file fails.
        run(new String[] {"-font","DejaVu Sans","-style","plain","-output",out("missing/x.itf")});
        assertEquals(1,exitcode);
        assertTrue(printed.contains("can not create output file"));
    }
}
