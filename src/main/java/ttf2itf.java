/*
 * Converts the glyph outlines of an installed font into a line-based text file of tables, with
 * each record ending in CR LF. main reads the options into static fields and normalises size,
 * scale and tolerance. It then calls writeSymbolFont or writeTextFont. Both writers open the
 * shared stream, create the font at process_size, write a header, several tables keyed by
 * character code and closing markers. Geometry comes from describeChar, which flattens each
 * outline into straight segments and writes them through describeCurrentSegment using the shared
 * id and geomidnext counters. main must set every static field before either writer runs, because
 * the writers and helpers read them directly.
 */
import ch.infogrips.util.ArgumentUtil;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphMetrics;
import java.awt.font.GlyphVector;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.util.Hashtable;

class ttf2itf {
    
    /**
     * Option map returned by ArgumentUtil. It is queried by option name without the leading dash,
     * for example "font" or "stroke_tol", and a missing option yields null.
     */
    private static Hashtable args;
    private static BufferedImage image;
    private static Graphics2D g;
    private static Font font;
    private static FontRenderContext fontfrc;
    /**
     * Object number written into geometry records. describeChar sets it once per character, and
     * the symbol table loops set it before each record.
     */
    private static int id=0;
    /**
     * Counts the subpaths of the current character. describeChar resets it to 0 and each move-to
     * increments it before use, so the first geometry of a character is numbered 01.
     */
    private static int geomidnext=0;
    /**
     * Shared output stream. writeln writes to it, and it is opened and closed by whichever writer
     * main selects.
     */
    private static FileOutputStream out;

    /**
     * Set to true only by writeSymbolFont and read in describeShape.
     */
    private static boolean symbolfont=false;
    /**
     * The point size the Font is really created at. main sets it to size, but never below 10, and
     * sets process_scale to size/process_size for small sizes, for example size 4 gives 10 and
     * 0.4.
     */
    private static int process_size=10;
    private static double process_scale=1.0;

    private static int size=1;
    private static double scale=1.0;
    /**
     * Flattening tolerance. main multiplies it by process_size, so the default 0.001 becomes 0.01
     * when process_size is 10.
     */
    private static double tolerance=0.001;
    /**
     * Offsets are factors of process_size that are added to the raw glyph coordinates before any
     * scaling is applied.
     */
    private static double offsetx=0.0;
    private static double offsety=0.0;

    /**
     * Prints the help text and ends the process with status 1, so a call to it never returns to
     * its caller.
     */
    private static void showUsage() {
        System.out.println("ttf2itf Version 1.3, (c) 2021 Sample Corp");
        System.out.println("");
        System.out.println("usage:");
        System.out.println("java -jar ttf2itf.jar \\");
        System.out.println("          -font <font> \\");
        System.out.println("          -style <plain|italic|bold|bold,italic|symbol> \\");
        System.out.println("          -output <itf-file> \\");
        System.out.println("         [-size <size>] \\");
        System.out.println("         [-scale <scale>] \\");
        System.out.println("         [-offsetx <offsetx>] \\");
        System.out.println("         [-offsety <offsety>] \\");
        System.out.println("         [-stroke_tol <tolerance>]");
        System.out.println("");
        System.out.println("-style      symbol         then font is written as symbols, else as textfont");
        System.out.println("-size       default=1      size in points");
        System.out.println("-scale      default=1.0    scale as factor, to scale geometry");
        System.out.println("-stroke_tol default=0.001  tolerance as factor, to stroke geometries to line segments");
        System.out.println("-offsetx    default=0.0    x offset as factor, to move origin of geometries");
        System.out.println("-offsety    default=0.0    y offset as factor, to move origin of geometries");
        System.out.println("");
        System.out.println("see also http://www.sample-fonts.example/shareware.html");
        System.exit(1);
    }

    /**
     * Encodes with the platform default charset and silently ignores write errors, so a failing
     * stream produces a truncated file with no message.
     */
    private static void writeln(String s) {
        try { out.write( (s+"\r\n").getBytes() ); } catch (Exception e) {};
    }

    /**
     * Relies on Double.toString, which uses exponent notation for magnitudes below 1e-3. Any such
     * value, positive or negative, is written as 0.0, for example 0.0004 gives "4.0e-4" and
     * becomes "0.0". Large values such as 1.0E7 keep a lowercase exponent.
     */
    private static String formatDouble(double d) {
        String value=(""+d).toLowerCase();
        if (value.indexOf("e-")<0) {
            return value;
        } else {
            // small values in exponent notation are written as zero
            return "0.0";
        }
    }

    /**
     * Left-pads with zeros to at least three digits: 7 becomes "007" and 255 stays "255". Longer
     * numbers are left unchanged.
     */
    private static String formatObjectOBJID(int id) {
        String value=""+id;
        while (value.length()<3) {
            value="0"+value;
        }
        return value;
    }

    /**
     * Joins the three-digit object number and a two-digit geometry number: id 65 and geomid 3 give
     * "06503". A geomid above 99 adds a digit, so such ids are one character longer.
     */
    private static String formatGeomOBJID(int id, int geomid) {
        String value=""+geomid;
        while (value.length()<2) {
            value="0"+value;
        }
        value=formatObjectOBJID(id)+value;
        return value;
    }

    /**
     * Prints each segment of an unflattened shape to the console, after the same offset and scale
     * transform used for output. The per-type counters are reset at every move-to and printed at
     * every close. The result is always false.
     */
    private static boolean displayShape(Shape s) {
        boolean status=false;
        double coords[]=new double[6];
        System.out.println("");
        System.out.println("shape display");
        System.out.println("id="+id);



            PathIterator pi=s.getPathIterator(null);

            int psi=0;
            int moveto=0;
            int lineto=0;
            int quadto=0;
            int cubicto=0;
            int close=0;
            while (!pi.isDone()) {
                int type=pi.currentSegment(coords);


                // now coords is updated with 6 doubles

                for (int j=0; j<6; j++) {
                    // Even indices hold x and odd indices hold y. All six entries are transformed,
                    // even for segment types that fill fewer of them.
                    if (j%2==0) {
                        coords[j]=coords[j]+(process_size*offsetx);
                    } else {
                        // The y offset is subtracted; with offsety 0.2 at process_size 10, 2 is
                        // taken from each y before scaling.
                        coords[j]=coords[j]+(process_size*offsety*-1.0 /*invert y-values*/);
                    }

                    // now scale. First multiply with process_scale, then with scale
                    coords[j]=coords[j]*process_scale*scale;
                }

        
                switch (type) {
                    case PathIterator.SEG_MOVETO:
                        psi++;
                        moveto=0;
                        lineto=0;
                        quadto=0;
                        cubicto=0;
                        close=0;

                        moveto++;
                        System.out.println("");
                        System.out.println("segment: "+psi);
                        System.out.println("SEG_MOVETO 1: "+coords[0]+"/"+coords[1]);
                        break;
        
                    case PathIterator.SEG_LINETO:
                        lineto++;
                        System.out.println("SEG_LINETO 1: "+coords[0]+"/"+coords[1]);
                        break;
        
                    case PathIterator.SEG_QUADTO:
                        quadto++;
                        System.out.println("SEG_QUADTO 1: "+coords[0]+"/"+coords[1]);
                        System.out.println("SEG_QUADTO 2: "+coords[2]+"/"+coords[3]);
                        break;
        
                    case PathIterator.SEG_CUBICTO:
                        cubicto++;
                        System.out.println("SEG_CUBICTO 1: "+coords[0]+"/"+coords[1]);
                        System.out.println("SEG_CUBICTO 2: "+coords[2]+"/"+coords[3]);
                        System.out.println("SEG_CUBICTO 3: "+coords[4]+"/"+coords[5]);
                        break;

                    case PathIterator.SEG_CLOSE:
                        close++;
                        System.out.println("");
                        System.out.println("SEG_MOVETO  n="+moveto);
                        System.out.println("SEG_LINETO  n="+lineto);
                        System.out.println("SEG_QUADTO  n="+quadto);
                        System.out.println("SEG_CUBICTO n="+cubicto);
                        System.out.println("SEG_CLOSE   n="+close);
                        break;

                    default:
                        break;
                }
           
                pi.next();
            }

        return status;
    }

    /**
     * Writes one record for the iterator's current segment. Coordinates are offset, then
     * multiplied by process_scale and scale, and y is negated on output. For example, a point at
     * y=-7 at size 10 (Java2D y grows downward) is written as 7.
     */
    private static void describeCurrentSegment(PathIterator pi) {
        // STPT/LIPT [x y]
        double coords[]=new double[6];
        int type=pi.currentSegment(coords);
        // now coords is updated with 6 doubles

        for (int j=0; j<6; j++) {
            // Even indices hold x and odd indices hold y. Because y is negated when written, a
            // positive offsety moves the output geometry upward.
            if (j%2==0) {
                coords[j]=coords[j]+(process_size*offsetx);
            } else {
                coords[j]=coords[j]+(process_size*offsety*-1.0 /*invert y-values*/);
            }

            // now scale. First multiply with process_scale, then with scale
            coords[j]=coords[j]*process_scale*scale;
        }


        switch (type) {
            case PathIterator.SEG_MOVETO:
                // Each move-to opens a new geometry record holding the geometry id and the owning
                // object id, followed by its start point.
                geomidnext++;
                writeln("OBJE "+formatGeomOBJID(id,geomidnext)+" "+formatObjectOBJID(id));
                writeln("STPT "+formatDouble(coords[0])+" "+formatDouble(-1.0*coords[1]));
                break;

            case PathIterator.SEG_LINETO:
                writeln("LIPT "+formatDouble(coords[0])+" "+formatDouble(-1.0*coords[1]));
                break;

            // Only the end point of a curve is kept. Iterators built by describeShape are
            // flattening iterators, which yield only move-to, line-to and close segments.
            case PathIterator.SEG_QUADTO:
                writeln("LIPT "+formatDouble(coords[2])+" "+formatDouble(-1.0*coords[3]));
                break;

            case PathIterator.SEG_CUBICTO:
                writeln("LIPT "+formatDouble(coords[4])+" "+formatDouble(-1.0*coords[5]));
                break;

            case PathIterator.SEG_CLOSE:
                // The close record does not repeat the start point, so the closing edge back to
                // STPT is left implicit.
                writeln("ELIN");
                break;

            default:
                break;
        }
    }

    /**
     * Tolerance is the maximum distance allowed between the curve and the straight segments that
     * replace it. Smaller values give more LIPT records per character.
     */
    private static void describeShape(Shape s, double tolerance) {
        if (symbolfont) {
            s.getBounds2D();
        }
        PathIterator pi=new FlatteningPathIterator(s.getPathIterator(null),tolerance);
        while (!pi.isDone()) {
            describeCurrentSegment(pi);
            pi.next();
        }
    }

    /**
     * The id is the character code minus idoffset, so U+F041 with offset 0xF000 becomes 65.
     * Resetting geomidnext restarts geometry numbering at 01 for every character.
     */
    private static void describeChar(char ch, int idoffset) {
        id=ch-idoffset;
        geomidnext=0;
        GlyphVector gv=font.createGlyphVector(fontfrc,""+ch);
        Shape s=gv.getOutline();
        describeShape(s,tolerance);
    }

    /**
     * Counts the segments of the flattened outline without writing anything. A character is
     * accepted only if the font can display it and the outline has at least one segment. The
     * writers call this again in every table loop, so the same set of characters appears in each
     * table.
     */
    private static boolean checkChar(char ch) {
        // only ok if we can 'display' the character and have at least some sort of outline
        if (!font.canDisplay(ch)) {
            return false;
        }
        GlyphVector gv=font.createGlyphVector(fontfrc,""+ch);
        Shape s=gv.getOutline();
        PathIterator pi=new FlatteningPathIterator(s.getPathIterator(null),tolerance);
        int i=0;
        while (!pi.isDone()) {
            i++;
            pi.next();
        }
        if (i==0) {
            return false;
        } else {
            return true;
        }
    }

    private static void writeTextFont(String fontname, String styles, String output) {
        // The value -1 never reaches the Font constructor, because showUsage exits for any unknown
        // style.
        int style=-1;
        if (styles.toLowerCase().equals("plain")) {
            style=Font.PLAIN;
        } else if (styles.toLowerCase().equals("italic")) {
            style=Font.ITALIC;
        } else if (styles.toLowerCase().equals("bold")) {
            style=Font.BOLD;
        } else if (styles.toLowerCase().equals("bold,italic")) {
            // Font.BOLD (1) and Font.ITALIC (2) are separate bits, so their sum 3 equals
            // BOLD|ITALIC.
            style=Font.BOLD+Font.ITALIC;
        } else {
            showUsage();
        }
        try {
            out=new FileOutputStream(output);
        } catch (Exception e) {
            System.out.println("can not create output file "+output+" "+e);
            System.exit(1);
        }
        // ensure the fonts
        GraphicsEnvironment ge=GraphicsEnvironment.getLocalGraphicsEnvironment();
        ge.getAllFonts();
        // The image exists only to supply a Graphics2D, whose FontRenderContext is used to build
        // every glyph vector.
        image=new BufferedImage(1000,1000,BufferedImage.TYPE_INT_RGB);
        g=(Graphics2D)image.getGraphics();
        // The font is built at process_size, not at size, so every raw coordinate and metric must
        // later be multiplied by process_scale*scale.
        font=new Font(fontname,style,process_size);
        g.setFont(font);
        fontfrc=g.getFontRenderContext();

        // The description records the requested size and scale, not process_size.
        String fontdescr="Text Font"
           + " familiy="+font.getFamily()
           + ",name="+font.getFontName().trim()
           + ",style="+styles
           + ",size="+size
           + ",scale="+scale;
        writeln("SCNT");
        writeln(fontdescr);
        writeln("////");
        writeln("MTID ExtendedSymbology08");
        writeln("MODL ExtendedSymbology08");
        writeln("TOPI ExtendedSigns");

        // optional define a base line. We take 0.333 of size, at process_size
        double bottom_base=0.333*process_size;
        // we have to correct with process_scale and scale
        bottom_base=bottom_base*process_scale*scale;
        writeln("TABL Font");
        // Example: size 4 gives process_size 10, so bottom_base is 0.333*10*0.4*scale, which is
        // 1.332 at scale 1.
        writeln("OBJE 1 "+font.getFontName().trim() +"-"+styles+" 1 "+formatDouble(bottom_base));
        writeln("ETAB");




        writeln("TABL FontChar");

        // Writes one advance record for each accepted code from 32 to 255.
        for (int i=32; i<=255; i++) {
            if (checkChar((char)i)) {
                // find width
                GlyphVector gv=font.createGlyphVector(fontfrc,""+(char)i);
                GlyphMetrics gm=gv.getGlyphMetrics(0);
                // Example: a bounds width of 5.2 and an LSB of 0.6 give 5.8 at process_size. Size
                // 4 and scale 1 then turn this into 2.32.
                double advance=gm.getBounds2D().getWidth()+gm.getLSB();
                // always, LeftSideBearing is added, independent whether it is negative or positive

                // blank is set as 0.5 of size, at process_size
                if (i==' ') {
                    advance=0.5*process_size;
                }

                // advance is now finally scaled
                advance=advance*process_scale*scale;

                // Record layout: padded id, the literal 1, the unpadded character code, then the
                // advance.
                writeln("OBJE "+formatObjectOBJID(i)+" 1 "+i+" "+formatDouble(advance));
            }
        }
        writeln("ETAB");



        writeln("TABL FontChar_Surface");
        // blank (32) and non-breaking space (160) get no surface
        for (int i=33; i<=255; i++) {
            // Uses the same acceptance test as the advance table, minus code 160.
            if (checkChar((char)i) && i!=160) {
                writeln("OBJE "+formatObjectOBJID(i)+" "+formatObjectOBJID(i));
            }
        }
        writeln("ETAB");



        writeln("TABL FontChar_Surface_Geometry");
        // An idoffset of 0 makes each geometry's object id equal to its character code.
        for (int i=32; i<=255; i++) {
            if (checkChar((char)i)) {
                describeChar((char)i,0);
            }
        }
        writeln("ETAB");


        writeln("ETOP");
        writeln("EMOD");
        writeln("ENDE");
        // Errors on close are ignored, just as in writeln.
        try { out.close(); } catch (Exception e) {};
    }

    /**
     * Builds a plain-style font at process_size with the same setup as writeTextFont, and writes
     * symbol tables instead of text-font tables.
     */
    private static void writeSymbolFont(String fontname, String output) {
        symbolfont=true;
        try {
            out=new FileOutputStream(output);
        } catch (Exception e) {
            System.out.println("can not create output file "+output+" "+e);
            System.exit(1);
        }
        GraphicsEnvironment ge=GraphicsEnvironment.getLocalGraphicsEnvironment();
        ge.getAllFonts();
        image=new BufferedImage(1000,1000,BufferedImage.TYPE_INT_RGB);
        g=(Graphics2D)image.getGraphics();
        font=new Font(fontname,Font.PLAIN,process_size);
        g.setFont(font);
        fontfrc=g.getFontRenderContext();

        String fontdescr="Symbol Font"
           + " familiy="+font.getFamily()
           + ",name="+font.getFontName().trim()
           + ",style=plain"
           + ",size="+size
           + ",scale="+scale;
        writeln("SCNT");
        writeln(fontdescr);
        writeln("////");
        writeln("MTID ExtendedSymbology08");
        writeln("MODL ExtendedSymbology08");
        writeln("TOPI ExtendedSigns");

        writeln("TABL Symbol");

        // probe whether to use the first range (0-255) or the second (0xF000-0xF0FF)
        int idoffset=0;
        // ok records whether any code in the range tested has an outline.
        boolean ok=false;
        for (int i=0+idoffset; i<=255+idoffset; i++) {
            if (checkChar((char)i)) {
                ok=true;
                break;
            }
        }
        // If no code in 0-255 has an outline, the Unicode private use range U+F000-U+F0FF is tried
        // instead. If neither range matches, idoffset stays 0xF000 and the three tables below are
        // written empty.
        if (!ok) {

            // limit to range 0xF000 -> 0xF0FF
            idoffset=0xF000;
            for (int i=0+idoffset; i<=255+idoffset; i++) {
                if (checkChar((char)i)) {
                    ok=true;
                    break;
                }
            }
        }



        // Subtracting idoffset maps either range onto ids 0-255, so both layouts produce the same
        // object numbers.
        for (int i=0+idoffset; i<=255+idoffset; i++) {
            if (checkChar((char)i)) {
                id=i-idoffset;
                writeln("OBJE "+formatObjectOBJID(id)+" "+id+" 0");
            }
        }
        writeln("ETAB");

        writeln("TABL Symbol_Surface");
        for (int i=0+idoffset; i<=255+idoffset; i++) {
            if (checkChar((char)i)) {
                id=i-idoffset;
                // Each symbol refers to a surface with the same padded id, followed by the literal
                // " @ @".
                writeln("OBJE "+formatObjectOBJID(id)+" "+formatObjectOBJID(id)+" @ @");
            }
        }
        writeln("ETAB");

        writeln("TABL Symbol_Surface_Geometry");
        for (int i=0+idoffset; i<=255+idoffset; i++) {
            if (checkChar((char)i)) {
                // describeChar applies the same offset, so geometry ids match the ids in the two
                // tables above.
                describeChar((char)i,idoffset);
            }
        }
        writeln("ETAB");
        writeln("ETOP");
        writeln("EMOD");
        writeln("ENDE");
        try { out.close(); } catch (Exception e) {};
    }

    public static void main (String argv[]) {
        boolean status=true;
        // Only named options are read. A required option that is missing makes showUsage end the
        // program before any file is created.
        args=ArgumentUtil.getArguments(argv);

        if (args.get("font")==null) {
            showUsage();
        }
        String fontname=(String)args.get("font");

        if (args.get("style")==null) {
            showUsage();
        }
        String styles=(String)args.get("style");

        if (args.get("output")==null) {
            showUsage();
        }
        String output=(String)args.get("output");

        // size of the font in points
        size=1;
        // A value that fails to parse keeps the default, prints a message and clears status, so
        // later options are still checked and reported before the program stops.
        if (args.get("size")!=null) {
            try { 
                size=Integer.parseInt((String)args.get("size")); 
            } catch (Exception e) { 
                System.out.println("-size should be of type integer");
                status=false;
            };
        }
        // Zero or negative sizes are replaced by 1 without a message.
        if (size<=0) {
            size=1;
        }


        // scale to scale the whole character, multiplied with process_scale
        scale=1.0;
        if (args.get("scale")!=null) {
            try { 
                scale=Double.parseDouble((String)args.get("scale")); 
            } catch (Exception e) { 
                System.out.println("-scale should be of type double");
                status=false;
            };
        }
        // Non-positive scales fall back to 1.0. The offsets below accept any sign and are not
        // reset.
        if (scale<=0) {
            scale=1.0;
        }

        // offset to change each x value
        offsetx=0.0;
        if (args.get("offsetx")!=null) {
            try { 
                offsetx=Double.parseDouble((String)args.get("offsetx")); 
            } catch (Exception e) { 
                System.out.println("-offsetx should be of type double");
                status=false;
            };
        }

        // offset to change each y value
        offsety=0.0;
        if (args.get("offsety")!=null) {
            try { 
                offsety=Double.parseDouble((String)args.get("offsety")); 
            } catch (Exception e) { 
                System.out.println("-offsety should be of type double");
                status=false;
            };
        }

        // tolerance for stroking
        tolerance=0.001;
        if (args.get("stroke_tol")!=null) {
            try { 
                tolerance=Double.parseDouble((String)args.get("stroke_tol")); 
            } catch (Exception e) { 
                System.out.println("-stroke_tol should be of type double");
                status=false;
            };
        }
        // Zero or negative tolerances fall back to 0.001 before they are multiplied by
        // process_size.
        if (tolerance<=0) {
            tolerance=0.001;
        }

        // sizes below 10 are processed at size 10 and scaled down afterwards
        if (size<10) {
            // Example: size 4 gives process_size 10 and process_scale 0.4, while size 12 gives
            // process_size 12 and process_scale 1.0.
            process_size=10;
            process_scale=(double)size/process_size;
        } else {
            process_size=size;
            process_scale=1.0;
        }

        // tolerance is relative to the process size
        tolerance=tolerance*process_size;

        // No output file is created when any numeric option failed to parse.
        if (status) {
            // The style "symbol", in any letter case, selects the symbol writer. Every other style
            // goes to writeTextFont, which rejects unknown values through showUsage.
            if (styles.toLowerCase().equals("symbol")) {
                writeSymbolFont(fontname,output);
            } else {
                writeTextFont(fontname,styles,output);
            }
        }

        // Exits with 0 after a successful write and with 1 after a parse failure. Failed writes to
        // the file are not detected and do not change the exit code.
        if (status) {
            System.exit(0);
        } else {
            System.out.println("");
            System.out.println("ends with failure");
            System.exit(1);
        }
    }
}
