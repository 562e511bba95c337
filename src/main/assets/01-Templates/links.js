/* Shared by entry.html and comments.html: a tapped image opens the viewer, a YouTube preview the video. */
function linkImages(imgs) {
    for (var i = 0; i < imgs.length; i++) {
        var m = /img\.youtube\.com\/vi\/([^\/?]+)/.exec(imgs[i].src);
        var url = m ? 'ljreader://videoTapped/youtube/' + m[1] : 'ljreader://imageTapped/' + imgs[i].src;
        var a = imgs[i].closest('a');
        if (!a) imgs[i].onclick = (function (u) { return function () { location.href = u; }; })(url);
        else if (m) a.href = url;
    }
}
