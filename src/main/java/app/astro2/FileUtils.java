/*
 * Static helpers for path strings and plain-text files. They split a path into parent, name and
 * extension, create missing parent folders before writes, read and write whole files, and download
 * a URL's body as text. The writers call ensureDirectory first, so a folder that does not exist
 * yet is created on demand. Most methods report failure by returning false or an empty string
 * instead of throwing. Path splitting uses the backslash as separator whenever one is present, and
 * only otherwise looks for '/'.
 */
package app.astro2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class FileUtils {

    public static String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Opens the file in append mode, so existing content is kept and a missing file is created.
     * FileWriter encodes with the platform default charset, unlike writeFileUtf8.
     */
    public static boolean appendToFile(String text, String fileName) {
        // Returns false without touching the file when the parent folder cannot be created.
        if (!ensureDirectory(fileName)) {
            return false;
        }
        try {
            Writer wOutput = new FileWriter(new File(fileName), true);
            wOutput.write(text);
            wOutput.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Replaces the file name's extension with "bak": "data/list.txt" becomes "data/list.bak", and
     * "data/list" becomes "data/list.bak".
     */
    public static boolean backupFile(String filePath) {
        boolean ok = false;
        try {
            // A null path throws NullPointerException in stripExtension; the catch turns that into
            // a false result, the same as a rename that renameTo refuses.
            ok = new File(filePath).renameTo(new File(stripExtension(filePath) + ".bak"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ok;
    }

    /**
     * Works on the parent part of the path, not the path itself, and creates it with all missing
     * ancestors. A bare name like "notes.txt" has parent "" and counts as success, since it lands
     * in the working directory.
     */
    public static boolean ensureDirectory(String path) {
        String dir = parentDir(path);
        if (dir == null || dir.trim().length() <= 0) {
            return true;
        }
        File f = new File(dir);
        if (!f.exists()) {
            f.mkdirs();
        }
        // Checks existence again instead of using mkdirs' return value, which is false when
        // another thread or process created the folder first.
        return f.exists();
    }

    // Appends "(n)" before the extension until the name is not taken
    public static String uniqueFileName(String filePath) {
        // A trailing "(n)" counter is continued: "a/report(3).txt" is cut to "a/report" with i =
        // 3, and the loop tries report(4).txt, report(5).txt and so on. A name without a counter,
        // such as "report.txt", starts at report(1).txt and never yields the bare name.
        String fnStripped = stripExtension(filePath);
        String ext = extensionOf(filePath);
        int i = 0;
        if (fnStripped.endsWith(")")) {
            try {
                // When the text between the last '(' and the final ')' is not an integer, parseInt
                // throws and i resets to 0. The parentheses then stay, so "list(a)" becomes
                // "list(a)(1)".
                i = Integer.parseInt(fnStripped.substring(fnStripped.lastIndexOf("(") + 1, fnStripped.length() - 1));
                try {
                    fnStripped = fnStripped.substring(0, fnStripped.lastIndexOf("("));
                } catch (Exception e2) {
                }
            } catch (Exception e) {
                i = 0;
            }

        }
        String fnCand = "";
        do {
            i++;
            // The dot is added back only when there was an extension, so "notes" becomes
            // "notes(1)" with no trailing dot.
            fnCand = fnStripped + "(" + i + ")" + (ext.equals("") ? "" : "." + ext);
        } while (new File(fnCand).exists());
        return fnCand;
    }

    public static boolean deleteFile(String file) {
        if (file == null) {
            return false;
        }
        // Null or non-existent paths return false without calling delete. Otherwise the result is
        // File.delete's, which is also false for a non-empty directory.
        if (!fileExists(file)) {
            return false;
        }
        return new File(file).delete();
    }


    public static boolean isDirectory(String path) {
        File f = new File(path);
        return f.exists() && f.isDirectory();
    }

    /**
     * Returns "" on any failure, also when the transfer breaks off. Lines are rejoined with CRLF
     * regardless of the source line endings, and decoding uses the platform default charset.
     */
    public static String downloadText(String url) {
        String text = "";
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(new URL(url).openStream()));
            while (true) {
                String line = in.readLine();
                if (line == null) {
                    break;
                }
                text += line + "\r\n";
            }
            in.close();
        } catch (MalformedURLException e) {
            // A malformed URL fails before any line is read, so text is still "" here.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            text = "";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text;
    }

    /**
     * Saves the text at what as UTF-8 to the path where. Returns true only when some text arrived
     * and was written. Any runtime exception, such as the NullPointerException from a null path in
     * parentDir, yields false.
     */
    public static boolean downloadToFile(String what, String where) {
        boolean ok = false;
        try {
            File folder = new File(parentDir(where));
            if (!folder.exists()) {
                folder.mkdirs();
            }
            String text = downloadText(what);
            // downloadText gives "" when the download failed: the file is then left as it was
            ok = !text.equals("") && writeFile(text, where);
        } catch (Exception e) {
        }
        return ok;
    }

    /**
     * Cuts at the last backslash if the path has one, else at the last '/', and drops the
     * separator. "a/b/c.txt" gives "a/b", while "c.txt" and "/c.txt" both give "". With mixed
     * separators the backslash wins: "a\b/c" gives "a".
     */
    public static String parentPath(String filePath) {
        if (filePath.contains("\\")) {
            return filePath.substring(0, filePath.lastIndexOf('\\'));
        }
        if (filePath.contains("/")) {
            return filePath.substring(0, filePath.lastIndexOf('/'));
        }
        return "";
    }

    /**
     * Text after the last '.' of the file name: "a.tar.gz" gives "gz"; without a dot it is "".
     */
    public static String extensionOf(String filename) {
        // The dot is looked for in the file name only, but the cut is taken on the full path. The
        // two agree because, whenever the name has a dot, the last dot of the path lies in the
        // name.
        return fileNameOf(filename).contains(".") ? filename.substring(filename.lastIndexOf(".") + 1, filename.length()) : "";
    }

    public static boolean fileExists(String path) {
        if (path == null) {
            return false;
        }
        return new File(path).exists();
    }

    /**
     * With no separator, lastIndexOf gives -1 and the whole string is returned.
     */
    public static String fileNameOf(String filePath) {
        if (filePath.contains("\\")) {
            return filePath.substring(filePath.lastIndexOf('\\') + 1);
        }
        return filePath.substring(filePath.lastIndexOf('/') + 1);
    }

    public static String readFile(String _filename) {
        return readFileWithEncoding(_filename, "UTF-8");
    }

    /**
     * Every line, the last one included, gets "\n". So a file without a final newline gains one,
     * and CRLF files come back with LF only. An unknown encoding name throws
     * UnsupportedEncodingException, which is an IOException and is caught below.
     */
    public static String readFileWithEncoding(String _filename, String encoding) {
        StringBuilder stringBuilder = new StringBuilder();
        String line;

        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(_filename), encoding))) {
            while ((line = in.readLine()) != null) {
                stringBuilder.append(line);
                stringBuilder.append("\n");
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            // On a read error in an existing file, the lines read so far are returned; a missing
            // file gives "".
            if (!fileExists(_filename)) {
                return "";
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Clears destAl only after the file has opened, so a missing file leaves the list untouched
     * and returns false. FileReader decodes with the platform default charset.
     */
    public static boolean readLines(ArrayList<String> destAl, String _filename) {
        try {
            String line;
            BufferedReader in = new BufferedReader(new FileReader(_filename));
            destAl.clear();
            while ((line = in.readLine()) != null) {
                destAl.add(line);
            }
            in.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Only a dot in the file name counts, so "dir.v2/file" stays as it is.
     */
    public static String stripExtension(String str) {
        return fileNameOf(str).contains(".") ? str.substring(0, str.lastIndexOf('.')) : str;
    }

    /**
     * Overwrites the whole file in UTF-8, since FileOutputStream is opened without append. The
     * verbose flag only decides whether a failure's stack trace is printed; the return value is
     * false either way.
     */
    public static boolean writeFileUtf8(String text, String fileName, boolean verbose) {
        if (ensureDirectory(fileName)) {
            try {
                File f = new File(fileName);
                FileOutputStream fos = new FileOutputStream(f);
                OutputStreamWriter wOutput = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
                wOutput.write(text);
                wOutput.flush();
                wOutput.close();
                return true;
            } catch (Exception e) {
                if (verbose) {
                    e.printStackTrace();
                }
                return false;
            }
        }
        // Reached when the parent folder could not be created; nothing is printed then, even with
        // verbose set.
        return false;
    }

    public static boolean writeFile(String text, String fileName) {
        return writeFileUtf8(text, fileName, true);
    }

    public static String parentDir(String path) {
        return parentPath(path);
    }

    public static String baseName(String source) {
        return fileNameOf(source);
    }
}
