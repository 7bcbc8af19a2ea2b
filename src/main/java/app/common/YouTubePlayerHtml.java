/*
 * Builds a self-contained HTML page that embeds one YouTube video through the IFrame Player API.
 * The video is sized by an aspect percentage, autoplays without controls and restarts each time it
 * ends. The whole page is one string literal with the video id and aspect spliced in. Kotlin's
 * trimIndent then strips the shared leading indentation and the blank first and last lines. The
 * method only returns markup; loading it is left to the caller.
 */
package app.common;

import kotlin.text.StringsKt;

public abstract class YouTubePlayerHtml {

    /**
     * The aspect becomes the container's padding-bottom percentage. CSS measures that against the
     * width, so 56 gives a box 56% as tall as it is wide, and the iframe fills the box absolutely.
     * The video id goes inside a single-quoted script string. The ENDED handler calls playVideo
     * again, which makes the video loop.
     */
    public static final String buildPlayerHtml( final String videoId, int aspect){
        return StringsKt.trimIndent(
                "\n        <html>\n            <head>\n                <style>\n                .video-container { \n                    position: relative; \n                    padding-bottom: "
                        + aspect+"%; \n                    padding-top: 0px;\n                    height: 100%; \n                    overflow: hidden;\n                    background: black;\n                }\n                .video-container iframe { \n                    position: absolute; \n                    top:0; \n                    left: 0; \n                    width: 100%; \n                    height: 100%; \n                }\n                </style>\n            </head>\n            <body style=\"margin:0px;padding:0px;width:100%;height:100%; background:green;\">\n            <div class=\"video-container\">\n                <div id=\"player\" ></div>\n            </div>\n                <script src=\"https://www.youtube.com/iframe_api\"></script>\n                <script>\n                    var player;\n                    function onYouTubeIframeAPIReady() {\n                        player = new YT.Player('player', {\n                            videoId: '"+videoId+"',\n                            playerVars: {\n                                'autoplay': 1,\n                                'loop': 1,\n                                'controls': 0,\n                                'iv_load_policy': 3,\n                                'rel': 0,\n                                'showinfo': 0,\n                                'autohide': 1,\n                                'modestbranding': 0\n                            },\n                            events: {\n                                'onReady': onPlayerReady,\n                                'onStateChange': onPlayerStateChange\n                            }\n                        });\n                    }\n                    function onPlayerReady(event) { player.playVideo(); }\n                    function onPlayerStateChange(event) { if (event.data == YT.PlayerState.ENDED) { player.playVideo(); } }\n                   \n                </script>\n            \n            </body>\n        </html>\n    ");
    }

}
