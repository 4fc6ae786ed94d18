package ai.evmeto.ads;

import kotlin.text.StringsKt;

/**
 * JS snippets injected into ad creatives.
 */
public abstract class BridgeScripts {

    /**
     * Generate the JS string that updates `window.__evmetoViewable` and fires the
     * `evmeto:viewablechange` CustomEvent.
     */
    public static String viewableScript(boolean viewable) {
        // Java prints the boolean as a literal true or false, which is valid JS. The try/catch
        // keeps script errors inside the page.
        return "(function(){try{window.__evmetoViewable=" + viewable + ";window.dispatchEvent(new CustomEvent('evmeto:viewablechange',{detail:{viewable:" + viewable + "}}));}catch(e){}})();";
    }

    /**
     * Sets `window.__evmetoAdId` to the ad's (bid's) id, given as a quoted JSON string literal.
     */
    public static String adIdScript(String quotedAdId) {
        // A null id (no bid known) sets nothing.
        return quotedAdId == null ? "" : "window.__evmetoAdId=" + quotedAdId + ";";
    }

    /** The video fix ({@link #videoFixScript}) under the name the renderer calls it. */
    public static String backgroundScript(String backgroundColor) {
        return videoFixScript(backgroundColor);
    }

    /**
     * Inject CSS that sets every `<video>`'s background-color to the given colour and
     * hides native controls; also installs a MutationObserver that applies playsinline,
     * preload and removes controls on any `<video>` added after page mount.
     */
    public static String videoFixScript(String backgroundColor) {
        // trimIndent strips the shared indent and the blank first and last lines. backgroundColor
        // is spliced raw into a single-quoted JS string, so it must be a CSS colour with no quote
        // or backslash. Calling again rewrites the style with the new colour. The observer is
        // installed only once per window through window.__evmetoVideoObserver, and preload is set
        // only when the creative left it out.
        return StringsKt.trimIndent(
                "\n" +
                "            (function(){\n" +
                "              try {\n" +
                "                if (!document.documentElement) return;\n" +
                "                // Addressed by id and rewritten in place, not guarded by a \"already injected\" flag:\n" +
                "                // the backdrop mode can change after the page has loaded, and the whole point of the\n" +
                "                // colour below is that it must be able to change with it.\n" +
                "                var s = document.getElementById('__evmeto_video_fix');\n" +
                "                if (!s) {\n" +
                "                  s = document.createElement('style');\n" +
                "                  s.id = '__evmeto_video_fix';\n" +
                "                  document.documentElement.appendChild(s);\n" +
                "                }\n" +
                "                s.textContent = '' +\n" +
                "                  'video{background-color:" + backgroundColor + "!important;-webkit-appearance:none;object-fit:contain;}' +\n" +
                "                  'video::-webkit-media-controls,' +\n" +
                "                  'video::-webkit-media-controls-enclosure,' +\n" +
                "                  'video::-webkit-media-controls-panel,' +\n" +
                "                  'video::-webkit-media-controls-start-playback-button,' +\n" +
                "                  'video::-webkit-media-controls-overlay-play-button{' +\n" +
                "                  'display:none!important;-webkit-appearance:none!important;opacity:0!important;}';\n" +
                "                var fix = function(v){\n" +
                "                  try {\n" +
                "                    v.setAttribute('playsinline','');\n" +
                "                    v.setAttribute('webkit-playsinline','');\n" +
                "                    if (!v.hasAttribute('preload')) v.setAttribute('preload','auto');\n" +
                "                    v.removeAttribute('controls');\n" +
                "                  } catch(e){}\n" +
                "                };\n" +
                "                document.querySelectorAll('video').forEach(fix);\n" +
                "                if (!window.__evmetoVideoObserver) {\n" +
                "                  try {\n" +
                "                    var mo = new MutationObserver(function(muts){\n" +
                "                      muts.forEach(function(m){\n" +
                "                        m.addedNodes && m.addedNodes.forEach(function(n){\n" +
                "                          if (n && n.tagName === 'VIDEO') fix(n);\n" +
                "                          if (n && n.querySelectorAll) n.querySelectorAll('video').forEach(fix);\n" +
                "                        });\n" +
                "                      });\n" +
                "                    });\n" +
                "                    mo.observe(document.documentElement, { childList: true, subtree: true });\n" +
                "                    window.__evmetoVideoObserver = mo;\n" +
                "                  } catch(e){}\n" +
                "                }\n" +
                "              } catch(e){}\n" +
                "            })();\n" +
                "        ");
    }
}
