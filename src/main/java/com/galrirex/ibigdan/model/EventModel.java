/*
 * Models one journal entry, with setters that derive extra state. setEvent turns newlines into
 * <br> and takes the first <img> src as thumbnailUrl. It also replaces the first lj-embed element
 * with a linked image and may ask DataManager for that embed's thumbnail. setProps passes
 * "taglist" on to setTagslist, which fills tags. For offline use, fetchImagesToDownload lists
 * image URLs in event. replaceImagesWithLocal then builds offlineEvent by substituting them, and
 * fetchOfflineImages scans offlineEvent the same way.
 */
package com.galrirex.ibigdan.model;

import android.text.Html;

import com.galrirex.ibigdan.api.DataManager;
import com.galrirex.ibigdan.api.XMLRPCMethodCallback;
import com.galrirex.ibigdan.util.Utils;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Tag;
import org.jsoup.select.Elements;

public class EventModel implements Serializable, IDownloadable {
    private String journal;
    private String postername;

    private boolean foreignJournal = false;
    private String tagslist;
    private String thumbnailUrl;
    private String subject;
    private String event;
    private String offlineEvent;
    private String eventtime;
    private String logtime;
    private String poster;
    private int ditemid;
    private int itemid;
    private int anum;
    private String url;
    private Map props;
    private int event_timestamp;
    /**
     * Stays -1 until setLocal is called.
     */
    private int local = -1;
    private int can_comment;
    private int reply_count;
    private String originalEntryUrl;
    private int sizeImg;
    private long synctime;

    private String[] tags;

    public String getPostername() {
        // When postername is null or "", the journal name is shown instead.
        return postername!=null && !postername.equals("") ? postername : getJournal();
    }

    public void setPostername(String postername) {
        this.postername = postername;
    }

    public String getOriginalEntryUrl() {
        return originalEntryUrl;
    }

    public void setOriginalEntryUrl(String originalEntryUrl) {
        this.originalEntryUrl = originalEntryUrl;
    }

    /**
     * An empty URL falls back to ditemid. Otherwise the text between the last "/" and the last "."
     * is parsed, so ".../12345.html" gives 12345; non-digits there throw NumberFormatException.
     */
    public int getOriginalPostId() {
        return originalEntryUrl.equals("")
                ? ditemid
                : Integer.parseInt(originalEntryUrl
                    .substring(
                        originalEntryUrl.lastIndexOf("/") + 1,
                        originalEntryUrl.lastIndexOf(".")));
    }

    public boolean isForeignJournal() {
        return foreignJournal;
    }

    public void setForeignJournal(boolean foreignJournal) {
        this.foreignJournal = foreignJournal;
    }

    public String getJournal() {
        return journal;
    }

    public void setJournal(String journal) {
        this.journal = journal;
    }

    public String getOfflineEvent() {
        return offlineEvent;
    }

    public void setOfflineEvent(String offlineEvent) {
        // Null is kept as null; otherwise newlines become <br>, matching how setEvent treats
        // event.
        this.offlineEvent = offlineEvent!=null ? offlineEvent.replace("\n", "<br>") : offlineEvent;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getEventtime() {
        return eventtime;
    }

    public void setEventtime(String eventtime) {
        this.eventtime = eventtime;
    }

    public String getLogtime() {
        return logtime;
    }

    public void setLogtime(String logtime) {
        this.logtime = logtime;
    }

    public int getReply_count() {
        return reply_count;
    }

    public void setReply_count(int reply_count) {
        this.reply_count = reply_count;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(Object event) {
        String text = Utils.toStr(event);
        this.event = text.replace("\n", "<br>");

        // Captures the quoted src value of an img tag in any letter case; DOTALL lets the tag span
        // lines. It runs on the text before the <br> conversion.
        Pattern imgTag = Pattern.compile("<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>", Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
        Matcher matcher = imgTag.matcher(text);

        // Only the first image counts; with no match, thumbnailUrl is null, which lets an embed
        // supply one below.
        thumbnailUrl = matcher.find() ? matcher.group(1) : null;

        Element body = Jsoup.parse(this.event).body();
        Elements embeds = body.getElementsByTag("lj-embed");

        Element a = new Element(Tag.valueOf("a"), "");
        // only the first embed is looked at; it supplies the thumbnail when the text has no image
        Iterator<Element> iterator = embeds.iterator();
        if (iterator.hasNext()) {
            Element embed = iterator.next();
            String source = embed.attr("source");
            String vid = embed.attr("vid");
            Utils.log("source " + source + " vid " + vid);
            // The embed lookup runs only when the text has no image and both attributes are
            // non-empty. A failed lookup is logged and leaves thumbnailUrl as it was.
            if (thumbnailUrl == null && !"".equals(source) && !"".equals(vid)) {
                try {
                    thumbnailUrl = DataManager.getEmbedThumbnailById(source, vid);
                } catch (Exception e) {
                    Utils.log(e.getMessage());
                }
            }
            a.attr("href", "http://$" + vid);
            String html = "<img src=\"" + thumbnailUrl + "\"></img>";
            Utils.log(html);
            embed.replaceWith(a.html(html));
            // event takes the body's HTML only when an embed was replaced; otherwise it keeps the
            // <br>-converted text.
            this.event = body.html();
        }
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(Object subject) {
        // Stripping the HTML leaves plain text with entities decoded, so "a &amp; b" gives "a &
        // b".
        this.subject = Html.fromHtml(Utils.toStr(subject)).toString();
    }

    public String getPoster() {
        return poster;
    }

    public void setPoster(String poster) {
        this.poster = poster;
        // Null is stored as "", so getPoster returns a string.
        if (poster == null) this.poster = "";
    }

    public int getDitemid() {
        return ditemid;
    }

    public void setDitemid(int ditemid) {
        this.ditemid = ditemid;
    }

    public int getItemid() {
        return itemid;
    }

    public void setItemid(int itemid) {
        this.itemid = itemid;
    }

    public int getAnum() {
        return anum;
    }

    public void setAnum(int anum) {
        this.anum = anum;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Map getProps() {
        return props;
    }

    public void setProps(Map props) {
        // props must be non-null; containsKey on a null map throws NullPointerException.
        if (props.containsKey("taglist")) {
            setTagslist(props.get("taglist"));
        }

        this.props = props;
    }

    public int getEvent_timestamp() {
        return event_timestamp;
    }

    public void setEvent_timestamp(int event_timestamp) {
        this.event_timestamp = event_timestamp;
    }

    public int getLocal () {
        return local;
    }

    public void setLocal (int local) {
        this.local = local;
    }

    public int getCan_comment() {
        return can_comment;
    }

    public void setCan_comment(int can_comment) {
        this.can_comment = can_comment;
    }

    public String[] getTags() {
        return tags;
    }

    /**
     * Splitting is on exactly ", ", so "a, b,c" gives "a" and "b,c". Null leaves tags untouched
     * but still sets tagslist to null.
     */
    public void setTags(String tagslist) {
        if (tagslist != null) {
            if ("ibigdan".equalsIgnoreCase("fastcult"))
                tags = removeServiceTags(tagslist);
            else
                tags = tagslist.split(", ");
        }
        this.tagslist = tagslist;
    }

    public String getTagslist() {
        return this.tagslist;
    }

    public void setTagslist(Object tagslist) {
        String list = Utils.toStr(tagslist);
        setTags(list);
        this.tagslist = list;
    }

    /**
     * The result arrives through cb, and true is returned regardless of how the request ends.
     */
    public boolean downloadComments(XMLRPCMethodCallback cb) {
        DataManager.getComments(
            getDitemid(),
            null,
            1,
            500,
            cb);
        return true;
    }

    public long getSynctime() { return synctime; }
    public void setSynctime(long synctime) { this.synctime = synctime; }

    @Override
    public Map<String,String> fetchImagesToDownload() {
        Utils.log("Fetching images to download");
        Pattern imgTag = Pattern.compile("<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>", Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
        Matcher matcher = imgTag.matcher(event);
        FileNameGenerator generator = new Md5FileNameGenerator();
        Map<String,String> images = new HashMap<String, String>();

        // Every image match is collected; repeated URLs collapse into one key.
        while (matcher.find()) {
            String link = matcher.group(1);
            images.put(link, generator.generate(link));
        }

        return images;
    }

    public Map<String,String> fetchOfflineImages() {
        Pattern imgTag = Pattern.compile("<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>", Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
        // This scans offlineEvent, which holds the substituted links only after
        // replaceImagesWithLocal has run.
        Matcher matcher = imgTag.matcher(offlineEvent);
        FileNameGenerator generator = new Md5FileNameGenerator();
        Map<String, String> images = new HashMap<String, String>();

        while (matcher.find()) {
            String link = matcher.group(1);
            images.put(link, generator.generate(link));
        }

        return images;
    }

    /**
     * Tags are trimmed, and those starting with "s_" are dropped; for example, "a, s_x, b" gives
     * "a" and "b".
     */
    private String[] removeServiceTags(String tagslist) {
        if (tagslist == null) return null;

        String[] tags = tagslist.split(", ");
        ArrayList<String> filteredTags = new ArrayList<String>();
        String trimmed;

        for (String tag : tags) {
            trimmed = tag.trim();
            if (!trimmed.startsWith("s_"))
                filteredTags.add(trimmed);
        }

        // When every tag is filtered out, the result is an empty array rather than null.
        tags = filteredTags.size() > 0 ? filteredTags.toArray(new String[filteredTags.size()]) : new String[]{};

        return tags;
    }

    @Override
    public boolean replaceImagesWithLocal(Map<String,String> imgLinks) {
        if (imgLinks != null) {
            Utils.log("replaceImagesWithLocal " + this.hashCode());
            // offlineEvent is rebuilt from event on each call, so repeated calls do not compound
            // replacements; each String.replace swaps every literal occurrence of a link.
            this.offlineEvent = this.event;
            for (Map.Entry<String,String> link:imgLinks.entrySet()) {
                this.offlineEvent = this.offlineEvent.replace(link.getKey(), link.getValue());
                Utils.log(link.getKey() + " => " + link.getValue());
            }
        } else return false;

        return true;
    }
}
