/*
 * Checks the JS builders by executing their output in HtmlUnit against small pages and comparing
 * the visible text, so a hidden node or a rewritten text shows up as a change in one string.
 */
package co.telnofen.bxsdkdemo.ui.util;

import static org.junit.Assert.assertEquals;

import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlPage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the built scripts on pages in HtmlUnit, as the web view runs a javascript: URL. Its script
 * engine looks for Android's Build class, which only Robolectric's runner can load.
 */
@RunWith(RobolectricTestRunner.class)
public class JSTest {

    /**
     * Scripts run in order on one page, so later ones see what earlier ones changed.
     */
    static HtmlPage run(String body, String... scripts) throws Exception {
        try (WebClient client = new WebClient()) {
            HtmlPage page = client.loadHtmlCodeIntoCurrentWindow("<html><body>" + body + "</body></html>");
            for (String script : scripts) {
                // Dropping the scheme leaves the plain script that executeJavaScript expects.
                page.executeJavaScript(script.substring("javascript:".length()));
            }
            return page;
        }
    }

    static String shown(HtmlPage page) {
        // Whitespace is collapsed so texts compare single-spaced, however the page lays them out.
        return page.getBody().getVisibleText().replaceAll("\\s+", " ").trim();
    }

    @Test
    public void hideScriptsHideJustTheNamedNodes() throws Exception {
        HtmlPage page = run("<p id='a'>a</p><p id='b'>b</p><p class='c'>c1</p><p class='c'>c2</p><p class='d'>d</p>"
                        + "<div class='g'><p class='i'>g0</p><p class='i'>g1</p></div><div class='g'><p class='i'>h0</p><p class='i'>h1</p></div>",
                JS.getHideNodeById("a"), JS.getHideNodeByClassName("c"), JS.getHideNodeByClassName("g", "i", 1));
        // a goes by id, both c nodes go by class, and the second i in each g goes, leaving b d g0
        // h0.
        assertEquals("b d g0 h0", shown(page));
    }

    @Test
    public void replaceScriptsRewriteJustTheNodesTheirIndexesName() throws Exception {
        String shop = "快看漫画";
        HtmlPage page = run("<div class='t'><p class='n'>快看漫画</p></div><div class='t'><p class='n'>快看漫画 快看漫画</p><p class='n'>快看漫画</p></div>"
                        + "<div class='h'><p class='n'>快看漫画</p><p class='n'>快看漫画</p></div>"
                        + "<p class='r'>快看漫画</p><p class='r'>店铺：快看漫画</p>"
                        + "<div class='l'><a>快看漫画</a><a>快看漫画</a></div>",
                JS.getReplaceInnerHTMLByClassName("t", 1, "n", 0, shop, "A"),
                JS.getReplaceInnerHTMLByClassName("h", "n", 1, shop, "B"),
                JS.getReplaceInnerHTMLByClassName("r", 1, "店铺：" + shop, "店铺：C"),
                JS.getReplaceInnerHTMLByClassAndTagName("l", "a", 0, shop, "D"));
        // Only the second t's first n changes, both copies becoming A A. Under h only the second n
        // changes, only the second r changes, and in l only the first a, which sits next to its
        // sibling, hence D快看漫画.
        assertEquals("快看漫画 A A 快看漫画 快看漫画 B 快看漫画 店铺：C D快看漫画", shown(page));
    }

    @Test
    public void missingNodesArePassedOverAndTextsStayQuoted() throws Exception {
        HtmlPage page = run("<p class='r'>快看漫画</p>",
                JS.getHideNodeById("x"), JS.getHideNodeByClassName("x"), JS.getHideNodeByClassName("r", "x", 0),
                JS.getReplaceInnerHTMLByClassName("x", 0, "r", 0, "a", "b"), JS.getReplaceInnerHTMLByClassName("x", "r", 0, "a", "b"),
                JS.getReplaceInnerHTMLByClassName("r", 1, "快看漫画", "b"), JS.getReplaceInnerHTMLByClassAndTagName("r", "a", 0, "a", "b"),
                JS.getReplaceInnerHTMLByClassName("r", 0, "快看漫画", "Bo's \\ '); shop"));
        // Every script but the last finds no node or no child and does nothing; the last keeps the
        // quote, the backslash and ); as plain text instead of ending the script.
        assertEquals("Bo's \\ '); shop", shown(page));
    }
}
