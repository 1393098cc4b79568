/*
 * Each public builder pairs a node list with an optional child step and an action. script wraps
 * the three in a self-invoking function that loops over the list and acts on each node that
 * exists. Lists come from all, from one, or from an array around getElementById. Actions either
 * hide a node or rewrite its innerHTML. Every name and text passes through quote before it enters
 * the script.
 */
package co.telnofen.bxsdkdemo.ui.util;

/**
 * Builds the javascript: URLs that local mode sends to the web view to hide nodes and rewrite
 * texts on the start shop's pages. A node that is not on the page is passed over.
 */
public final class JS {

    private static final String HIDE = "style.display='none'";

    private JS() {
    }

    public static String getHideNodeById(String id) {
        // Wrapping the lookup in an array lets it share the loop; a missing id yields [null],
        // which the if(e) test skips.
        return script("[document.getElementById(" + quote(id) + ")]", "", HIDE);
    }

    public static String getHideNodeByClassName(String className) {
        return script(all(className), "", HIDE);
    }

    public static String getHideNodeByClassName(String className, String childClassName, int index) {
        return script(all(className), child(childClassName, index), HIDE);
    }

    public static String getReplaceInnerHTMLByClassName(String className, int index, String childClassName, int childIndex, String oldText, String newText) {
        return script(one(className, index), child(childClassName, childIndex), replace(oldText, newText));
    }

    public static String getReplaceInnerHTMLByClassName(String className, String childClassName, int childIndex, String oldText, String newText) {
        return script(all(className), child(childClassName, childIndex), replace(oldText, newText));
    }

    public static String getReplaceInnerHTMLByClassName(String className, int index, String oldText, String newText) {
        return script(one(className, index), "", replace(oldText, newText));
    }

    public static String getReplaceInnerHTMLByClassAndTagName(String className, String tagName, int index, String oldText, String newText) {
        return script(all(className), ".getElementsByTagName(" + quote(tagName) + ")[" + index + "]", replace(oldText, newText));
    }

    /** Runs action on the node that child picks in each of nodes, where there is one. */
    private static String script(String nodes, String child, String action) {
        // When child is empty, e is the listed node itself; a child index past the end gives
        // undefined, which if(e) passes over.
        return "javascript:(function(){var l=" + nodes + ";for(var i=0;i<l.length;i++){var e=l[i]" + child
                + ";if(e)e." + action + ";}})()";
    }

    private static String all(String className) {
        return "document.getElementsByClassName(" + quote(className) + ")";
    }

    /** The element of className at index, as a list of one, or of none when there is no such element. */
    private static String one(String className, int index) {
        // For index 2 this slices elements 2 to 3, giving one node, or an empty list when fewer
        // than three exist.
        return "[].slice.call(" + all(className) + "," + index + "," + (index + 1) + ")";
    }

    private static String child(String className, int index) {
        return ".getElementsByClassName(" + quote(className) + ")[" + index + "]";
    }

    private static String replace(String oldText, String newText) {
        // split and join replace every occurrence of oldText, matching it literally without regex
        // rules.
        return "innerHTML=e.innerHTML.split(" + quote(oldText) + ").join(" + quote(newText) + ")";
    }

    private static String quote(String text) {
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again: Bo's becomes 'Bo\'s'.
        return "'" + text.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }
}
