/*
 * Runs the step keywords end to end in a real browser. Each test writes a small HTML page and a
 * one-sheet workbook with TestFiles, runs it through TestRunner, and compares the list of step
 * statuses with the one it expects. Steps are written as "element | action | input | expected", so
 * a leading "|" means the step has no element. Pages load from the temporary folder through file
 * URLs, and the home step opens index.html there. Some tests also check the text of a failure, the
 * printed report, or files written by screenshot and image-diff steps.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.ResultStatus.ERROR;
import static unnamed.ResultStatus.PASS;
import static unnamed.ResultStatus.STANDARD_FAIL;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test a keyword group, each running a workbook of its own through TestRunner. */
class KeywordsTest {

    /**
     * JUnit creates a fresh folder for each test, so page, workbook and image files from one test
     * do not reach another.
     */
    @TempDir
    Path dir;

    /**
     * All steps go on a single sheet named Steps, and the whole workbook is run.
     */
    private List<CheckResult> run(String html, String[] elements, String... steps) throws Exception {
        return TestRunner.run(TestFiles.write(dir, html, elements, steps), TestFiles.home(dir), null);
    }

    @Test
    void navigation() throws Exception {
        // page2.html sits beside index.html, so the relative expectation "./page2.html" and the
        // new-tab link both point at it.
        Files.writeString(dir.resolve("page2.html"), "<title>Two</title>");
        List<CheckResult> results = run("<title>Home</title><a id='tab' href='page2.html' target='_blank'>tab</a>",
                new String[] {"tab | id | tab"},
                "| home", "| title | | Home",
                "| go to url | " + dir.resolve("page2.html").toUri(), "| current url | | ./page2.html", "| title | | Two",
                "| page source | | <html><head><title>Two</title></head><body></body></html>",
                "| delay | 0", "| delay | x",
                "| home", "tab | click open new tab | | ./page2.html", "| title | | Home");
        // Only "delay | x" errors, since its input is not a number; after the link opens a new
        // tab, the title is still expected to be Home.
        assertEquals(List.of(PASS, PASS, PASS, PASS, PASS, PASS, PASS, ERROR, PASS, PASS, PASS), TestFiles.statuses(results));
    }

    @Test
    void elementChecks() throws Exception {
        // The size check expects "100.0" and passes against a width of 100, because CheckRunner
        // treats numbers of equal value as equal. An attribute that is absent is expected to be
        // empty.
        List<CheckResult> results = run("<p id='t'>Hello world</p><p id='n'>a b</p><a id='l' href='page2.html'>l</a>"
                        + "<div id='box' style='position: absolute; left: 10px; top: 20px; width: 100px; height: 50px; color: red'></div>"
                        + "<p id='h' hidden>h</p><input id='c' type='checkbox'><input id='d' disabled>",
                new String[] {"t | id | t", "n | id | n", "l | id | l", "box | id | box", "h | id | h", "c | id | c", "d | id | d"},
                "| home", "t | text | | Hello world", "t | text | | Hello there", "n | text formatted | | a&nbsp;b ",
                "l | link | | ./page2.html", "box | attribute | title |", "box | css value | color | rgba(255, 0, 0, 1)",
                "box | location | x | 10", "box | location | y | 20", "box | location | | (10, 20)",
                "box | size | x | 100.0", "box | size | | (100, 50)",
                "h | is displayed | | no", "c | is selected | | no", "d | is enabled | | no", "t | is displayed | | no");
        // The two failures are the wrong text "Hello there" and a visible paragraph expected not
        // to be displayed.
        assertEquals(List.of(PASS, PASS, STANDARD_FAIL, PASS, PASS, PASS, PASS, PASS, PASS, PASS, PASS, PASS, PASS, PASS, PASS, STANDARD_FAIL),
                TestFiles.statuses(results));
        // A failed check puts the marked difference in actual: the differing word is wrapped in **
        // on both the Expected and Actual lines.
        assertEquals("Expected: Hello **there**\nActual: Hello **world**\n", results.get(2).actual());
    }

    @Test
    void forms() throws Exception {
        // onsubmit writes the typed value and returns false, so the page does not navigate away.
        // "dropdown by index | 2" picks the third option, Cherry, whose value is c.
        List<CheckResult> results = run("<form id='f' onsubmit=\"out.textContent = 'sent ' + q.value; return false\"><input id='q'>"
                        + "<select id='s'><option value='a'>Apple<option value='b'>Banana<option value='c'>Cherry</select></form>"
                        + "<button id='b' onclick=\"this.textContent = 'clicked'\">b</button><p id='out'></p>",
                new String[] {"f | id | f", "q | id | q", "s | id | s", "b | id | b", "out | id | out"},
                "| home", "b | click", "b | text | | clicked", "q | send keys to element | shoes", "f | submit form",
                "out | text | | sent shoes", "s | dropdown by text | Banana", "s | attribute | value | b",
                "s | dropdown by index | 2", "s | attribute | value | c", "s | dropdown by value | a", "s | attribute | value | a");
        assertEquals(List.of(PASS, PASS, PASS, PASS, PASS, PASS, PASS, PASS, PASS, PASS, PASS, PASS), TestFiles.statuses(results));
    }

    @Test
    void alerts() throws Exception {
        // Dismissing the confirm writes "false"; the prompt receives Bob and is then accepted, so
        // o shows Bob.
        List<CheckResult> results = run("<button id='a' onclick=\"alert('Hi')\">a</button>"
                        + "<button id='c' onclick=\"o.textContent = confirm('Sure?')\">c</button>"
                        + "<button id='p' onclick=\"o.textContent = prompt('Name?')\">p</button><p id='o'></p>",
                new String[] {"a | id | a", "c | id | c", "p | id | p", "o | id | o"},
                "| home", "a | click", "| alert text | | Hi", "| accept alert", "c | click", "| dismiss alert", "o | text | | false",
                "p | click", "| send keys to alert | Bob", "| accept alert", "o | text | | Bob");
        assertEquals(List.of(PASS, PASS, PASS, PASS, PASS, PASS, PASS, PASS, PASS, PASS, PASS), TestFiles.statuses(results));
    }

    @Test
    void setBrowserSize() throws Exception {
        // System.out is swapped so the printed report can be searched, and it is restored in
        // finally even if run throws.
        ByteArrayOutputStream report = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(report, true));
        List<CheckResult> results;
        try {
            // "full" is expected to pass, and three numbers are expected to error because they do
            // not make a size.
            results = run("<p>size</p>", new String[0], "| set browser size | (1024, 768)", "| set browser size | (600, 800)",
                    "| set browser size | full", "| set browser size | (1, 2, 3)");
        } finally {
            System.setOut(out);
        }
        assertEquals(List.of(PASS, PASS, PASS, ERROR), TestFiles.statuses(results));
        // Sheet row 2 is the first step after the header; 1024 by 768 is expected to report TABLET
        // and 600 by 800 MOBILE.
        assertTrue(report.toString().contains("row 2: set browser size [TABLET] PASS"), report.toString());
        assertTrue(report.toString().contains("row 3: set browser size [MOBILE] PASS"), report.toString());
    }

    @Test
    void frames() throws Exception {
        // Element i lives inside the srcdoc frame and is read only after switching into it;
        // switching to the parent makes o reachable again.
        List<CheckResult> results = run("<p id='o'>Outside</p><iframe id='f' srcdoc=\"<p id='i'>Inside</p>\"></iframe>",
                new String[] {"o | id | o", "f | css | iframe", "i | id | i"},
                "| home", "f | switch to frame", "i | text | | Inside", "| switch to parent frame", "o | text | | Outside");
        assertEquals(List.of(PASS, PASS, PASS, PASS, PASS), TestFiles.statuses(results));
    }

    @Test
    void scrolling() throws Exception {
        // The two fixed paragraphs report the scroll state on every scroll event: y gets scrollY,
        // or "bottom" at the end of the page, and z gets e's distance from the viewport top.
        // Scrolling to e is expected to leave it 400 pixels down.
        List<CheckResult> results = run("<p id='y' style='position: fixed; top: 0'></p><p id='z' style='position: fixed; top: 50px'></p>"
                        + "<div style='height: 3000px'></div><p id='e'>target</p><div style='height: 3000px'></div><script>onscroll = () => {"
                        + " y.textContent = scrollY + innerHeight >= document.body.scrollHeight ? 'bottom' : scrollY;"
                        + " z.textContent = e.getBoundingClientRect().top }</script>",
                new String[] {"y | id | y", "z | id | z", "e | id | e"},
                "| home", "| scroll | (0, 500)", "y | text | | 500", "| scroll to bottom", "y | text | | bottom",
                "e | scroll to element", "z | text | | 400");
        assertEquals(List.of(PASS, PASS, PASS, PASS, PASS, PASS, PASS), TestFiles.statuses(results));
    }

    @Test
    void mouse() throws Exception {
        // The boxes are 100 pixels square at the top of the page; user-select: none stops drags
        // and double clicks from selecting text.
        String box = "position: absolute; top: 0; width: 100px; height: 100px; user-select: none";
        // A window listener writes each event's target id into the span named after the event
        // type, and mouseover goes into "over". Moving 200 pixels right from a's centre, at x 50,
        // lands at x 250, inside b, which spans 200 to 300. Dragging b by -200 presses on b and
        // releases over a. The sheet calls the mousedown and mouseup spans down and up, and "gone"
        // is mapped but absent from the page.
        List<CheckResult> results = run("<div id='a' style='" + box + "; left: 0'>a</div><div id='b' style='" + box + "; left: 200px'>b</div>"
                        + "<p style='position: absolute; top: 150px'><span id='over'></span> <span id='click'></span> <span id='dblclick'></span>"
                        + " <span id='contextmenu'></span> <span id='mousedown'></span> <span id='mouseup'></span></p><script>"
                        + "for (const type of ['over', 'click', 'dblclick', 'contextmenu', 'mousedown', 'mouseup'])"
                        + " addEventListener(type == 'over' ? 'mouseover' : type, e => document.getElementById(type).textContent = e.target.id)</script>",
                new String[] {"a | id | a", "b | id | b", "over | id | over", "click | id | click", "dblclick | id | dblclick",
                        "contextmenu | id | contextmenu", "down | id | mousedown", "up | id | mouseup", "gone | id | gone"},
                "| home", "a | move to element", "over | text | | a", "| move by offset | (200, 0)", "over | text | | b",
                "| click current spot", "click | text | | b", "| double click current spot", "dblclick | text | | b",
                "| right click current spot", "contextmenu | text | | b", "| click and hold current spot", "down | text | | b",
                "| release click", "up | text | | b",
                "a | click element", "click | text | | a", "a | double click element", "dblclick | text | | a",
                "a | right click element", "contextmenu | text | | a", "a | click and hold element", "down | text | | a",
                "a | release click on element", "up | text | | a",
                "a | drag and drop by element | b", "up | text | | b", "b | drag and drop by offset | (-200, 0)", "down | text | | b",
                "up | text | | a", "| pause | 50", "a | drag and drop by element | gone");
        assertEquals(List.of(PASS, PASS, PASS, PASS, PASS, PASS, PASS, PASS, PASS, PASS, PASS, PASS, PASS, PASS, PASS, PASS, PASS, PASS,
                PASS, PASS, PASS, PASS, PASS, PASS, PASS, PASS, PASS, PASS, PASS, PASS, PASS, ERROR), TestFiles.statuses(results));
        // The final drag names "gone" as its input element, and that step is expected to error
        // with this text.
        assertEquals("ERROR: Missing input element", results.get(31).actual());
    }

    @Test
    void keyboard() throws Exception {
        // k is clicked first, so "send keys | xy" types after the earlier "a" and leaves axy. The
        // last row uses lower-case "enter" and is expected to error, unlike the upper-case SHIFT
        // and ENTER above.
        List<CheckResult> results = run("<input id='k'><p id='down'></p><p id='up'></p><script>"
                        + "onkeydown = e => down.textContent = e.key; onkeyup = e => up.textContent = e.key</script>",
                new String[] {"k | id | k", "down | id | down", "up | id | up"},
                "| home", "k | click", "| key down | a", "down | text | | a", "| key up | a", "up | text | | a",
                "| special key down | SHIFT", "down | text | | Shift", "| special key up | SHIFT", "up | text | | Shift",
                "| send keys | xy", "k | attribute | value | axy", "| send special key | ENTER", "down | text | | Enter",
                "| special key down | enter");
        assertEquals(List.of(PASS, PASS, PASS, PASS, PASS, PASS, PASS, PASS, PASS, PASS, PASS, PASS, PASS, PASS, ERROR),
                TestFiles.statuses(results));
    }

    @Test
    void jsoup() throws Exception {
        // "link jsoup" is expected to give the href resolved to an absolute file URL. The ".two"
        // selector matches two paragraphs, and text on it is expected to error.
        List<CheckResult> results = run("<div id='j'><b>Bold</b> text</div><a id='ln' href='./page2.html'>x</a><p class='two'>1</p><p class='two'>2</p>",
                new String[] {"j | css | #j", "ln | css | #ln", "two | css | .two"},
                "| home", "j | text jsoup | | Bold text", "ln | link jsoup | | " + dir.resolve("page2.html").toUri(),
                "j | inner html jsoup | | <b>Bold</b> text", "two | text jsoup | | 1");
        assertEquals(List.of(PASS, PASS, PASS, PASS, ERROR), TestFiles.statuses(results));
    }

    @Test
    void proximity() throws Exception {
        // a is at (0, 0), b at (100, 0) and c at (0, 100), each 100 pixels square, so a touches b
        // on its right and c below.
        String box = "position: absolute; width: 100px; height: 100px";
        List<CheckResult> results = run("<div id='a' style='" + box + "; left: 0; top: 0'></div><div id='b' style='" + box + "; left: 100px; top: 0'></div>"
                        + "<div id='c' style='" + box + "; left: 0; top: 100px'></div>",
                new String[] {"a | id | a", "b | id | b", "c | id | c", "gone | id | gone"},
                "| home", "a | to left of element | b", "b | to left of element | a", "b | to right of element | a", "a | to right of element | b",
                "a | above element | c", "c | above element | a", "c | below element | a", "a | below element | c",
                "a | to left of element | gone", "a | below element | unnamed", "gone | above element | c");
        // Each failing step reverses the true relation of a passing one. "unnamed" is not on the
        // Elements sheet and "gone" is not on the page, and both cases are expected to error.
        assertEquals(List.of(PASS, PASS, STANDARD_FAIL, PASS, STANDARD_FAIL, PASS, STANDARD_FAIL, PASS, STANDARD_FAIL, ERROR, ERROR, ERROR),
                TestFiles.statuses(results));
        // b's right edge is 100 + 100 = 200 and a's left edge is 0, so b is not to the left of a.
        assertEquals("Element is not to the left of the input element\nElement 1 right x: 200\nInput element left x: 0", results.get(2).actual());
        assertEquals("ERROR: Missing input element", results.get(9).actual());
        assertEquals("ERROR: Missing input element", results.get(10).actual());
        // The wording separates an absent element named in the Element cell (web element) from one
        // named in the Input cell.
        assertEquals("ERROR: Missing web element", results.get(11).actual());
    }

    @Test
    void inclusion() throws Exception {
        // outer spans x 40 to 240 and y 50 to 150; box spans x 50 to 150 and y 60 to 100. (50,
        // 150) passes, so equal edges count as inside. (60, 200) breaks the left bound, because 50
        // < 60. (0, 140) breaks the right bound, because 150 > 140, and (60, 140) breaks both. box
        // fits inside outer, but outer does not fit inside box.
        List<CheckResult> results = run("<div id='outer' style='position: absolute; left: 40px; top: 50px; width: 200px; height: 100px'></div>"
                        + "<div id='box' style='position: absolute; left: 50px; top: 60px; width: 100px; height: 40px'></div>",
                new String[] {"outer | id | outer", "box | id | box", "gone | id | gone"},
                "| home", "box | x values bounded by | (50, 150)", "box | x values bounded by | (60, 200)", "box | x values bounded by | (0, 140)",
                "box | x values bounded by | (60, 140)", "box | y values bounded by | (60, 100)", "box | y values bounded by | (70, 90)",
                "box | x values bounded by element | outer", "box | y values bounded by element | outer",
                "outer | x values bounded by element | box", "outer | y values bounded by element | box", "box | y values bounded by element | gone");
        assertEquals(List.of(PASS, PASS, STANDARD_FAIL, STANDARD_FAIL, STANDARD_FAIL, PASS, STANDARD_FAIL, PASS, PASS, STANDARD_FAIL, STANDARD_FAIL, ERROR),
                TestFiles.statuses(results));
        assertEquals("ERROR: Missing input element", results.get(11).actual());
        assertTrue(results.get(2).actual().startsWith("Boundary 1 broken"));
        assertTrue(results.get(3).actual().startsWith("Boundary 2 broken"));
        assertTrue(results.get(4).actual().startsWith("Both boundaries broken"));
        assertTrue(results.get(6).actual().startsWith("Both boundaries broken"));
    }

    @Test
    void waits() throws Exception {
        // The button appears after 300 ms, well within the timeout of 5; "never" never appears, so
        // its wait with a timeout of 1 is expected to error.
        List<CheckResult> results = run("<script>setTimeout(() => document.body.innerHTML = \"<button id='late'>late</button>\", 300)</script>",
                new String[] {"late | id | late", "never | id | never"},
                "| home", "late | wait until present | 5", "late | wait until visible | 5", "late | wait until clickable | 5",
                "never | wait until present | 1");
        assertEquals(List.of(PASS, PASS, PASS, PASS, ERROR), TestFiles.statuses(results));
    }

    @Test
    void screenshots() throws Exception {
        // Default screenshot names are the workbook title or sheet name plus the step's row and
        // column, and the screenshot step sits in sheet row 3. Old files are deleted first so a
        // file left from an earlier run cannot pass the checks.
        File sheetShot = new File("output/Steps-3-4.png");
        File bookShot = new File("output/tests-3-4.png");
        sheetShot.delete();
        bookShot.delete();
        String html = "<body style='height: 2000px'>tall</body>";
        // Runs the Steps sheet by name, so the default shot is named after the sheet. A .jpg
        // target and a retina input of 5 are expected to error, while (0, 1) passes.
        List<CheckResult> results = TestRunner.run(TestFiles.write(dir, html, new String[0],
                new String[] {"| home", "| screenshot", "| screenshot | " + dir.resolve("shot.png"), "| screenshot | " + dir.resolve("shot.jpg"),
                        "| full screenshot not retina | | " + dir.resolve("full.png"), "| full screenshot retina | (0, 1) | " + dir.resolve("retina.png"),
                        "| full screenshot retina | 5 | " + dir.resolve("bad.png")}), TestFiles.home(dir), "Steps");
        assertEquals(List.of(PASS, PASS, PASS, ERROR, PASS, PASS, ERROR), TestFiles.statuses(results));
        BufferedImage shot = ImageIO.read(sheetShot);
        assertEquals(shot.getWidth(), ImageIO.read(dir.resolve("shot.png").toFile()).getWidth());
        // A plain screenshot covers only the viewport, so it is shorter than the 2000-pixel body;
        // full screenshots cover at least the whole body.
        assertTrue(shot.getHeight() < 2000);
        assertTrue(ImageIO.read(dir.resolve("full.png").toFile()).getHeight() >= 2000);
        assertTrue(ImageIO.read(dir.resolve("retina.png").toFile()).getHeight() >= 2000);

        // The same steps run as a whole workbook, so this default shot takes the name from the
        // title set from tests.xlsx.
        TestRunner.run(TestFiles.write(dir, html, new String[0], new String[] {"| home", "| screenshot"}), TestFiles.home(dir), null);
        assertEquals(shot.getWidth(), ImageIO.read(bookShot).getWidth());
    }

    @Test
    void diffImages() throws Exception {
        // a and b are identical black 100-pixel squares, small is 50 pixels, and c adds a white
        // 20-pixel square at (40, 40). Comparing with small is expected to error because the sizes
        // differ. Excluding the area (30, 30, 70, 70) covers the white square, so a against c
        // passes; a three-number area is expected to error.
        BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(image, "png", dir.resolve("a.png").toFile());
        ImageIO.write(image, "png", dir.resolve("b.png").toFile());
        ImageIO.write(new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB), "png", dir.resolve("small.png").toFile());
        Graphics graphics = image.getGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(40, 40, 20, 20);
        ImageIO.write(image, "png", dir.resolve("c.png").toFile());
        String ac = "(" + dir.resolve("a.png") + ", " + dir.resolve("c.png") + ")";
        List<CheckResult> results = run("<p>images</p>", new String[0],
                "| diff images | | (" + dir.resolve("a.png") + ", " + dir.resolve("b.png") + ")", "| diff images | | " + ac,
                "| diff images | | (" + dir.resolve("a.png") + ", " + dir.resolve("small.png") + ")",
                "| diff images | {\"excluded areas\": \"(30, 30, 70, 70)\"} | " + ac, "| diff images | {\"excluded areas\": \"(30, 30, 70)\"} | " + ac);
        assertEquals(List.of(PASS, STANDARD_FAIL, ERROR, PASS, ERROR), TestFiles.statuses(results));
        // The failure text ends with the path of a written diff image, which has the same
        // 100-pixel width as its inputs.
        String diffFile = results.get(1).actual().substring("Differences found: result file is ".length());
        BufferedImage diff = ImageIO.read(new File(diffFile));
        assertEquals(100, diff.getWidth());
    }
}
