/*
 * Holds one comment's fields, filled through setters from parsed server data. Several accessors
 * transform values. setBody rewrites iframes with jsoup, setDatepostunix derives readableDate,
 * setLoaded turns an int flag into a boolean, and setPosterUserpicUrl turns null into "". On the
 * read side, getBody adds links to plain web URLs, getReadableDate formats through
 * Utils.formatDate, and getIdentityUrl reports "" as null. String fields start as "", so their
 * getters return non-null until a setter stores null.
 */
package com.galrirex.ibigdan.model;

import android.text.Html;
import android.text.SpannableString;
import android.text.util.Linkify;

import com.galrirex.ibigdan.util.Utils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Tag;
import org.jsoup.select.Elements;

public class CommentModel implements Serializable {
  private String body = "";
  private String datepost = "";
  private String state = "";
  private Map privileges;
  private int datepostunix;
  private boolean loaded;
  private String userpic = "";
  private int show;
  private int level;
  private String externalId = "";
  private String posterName = "";
  private String posterUserpicUrl = "";
  private String parentCommentId = "";
  private int posterid;
  private int foldedCount;
  private String identityType = "";
  private String identityUrl = "";
  private String identityDisplay = "";
  /**
   * Normally written by setDatepostunix in "yyyy-MM-dd HH:mm:ss" form; setReadableDate overwrites
   * it directly.
   */
  private String readableDate = "";
  private Map props;

  public String getReadableDate() {
      return Utils.formatDate(readableDate, false);
  }

  public void setReadableDate(String readableDate) {
      this.readableDate = readableDate;
  }

    public String getIdentityDisplay() {
        return identityDisplay;
    }

    public void setIdentityDisplay(String identityDisplay) {
        this.identityDisplay = identityDisplay;
    }

    public String getIdentityType() {
        return identityType;
    }

    public void setIdentityType(String identityType) {
        this.identityType = identityType;
    }

    public String getIdentityUrl() {
        // An empty URL is reported as null, so callers need only a null test to tell whether an
        // identity link exists.
        return "".equals(identityUrl) ? null : identityUrl;
    }

    public void setIdentityUrl(String identityUrl) {
        this.identityUrl = identityUrl;
    }

    public String getBody() {
      // The work is redone on every call. The stored HTML becomes spanned text, web URLs gain link
      // spans, and Html.toHtml produces new markup, so the result is not the stored string.
      SpannableString linkified = new SpannableString(Html.fromHtml(body));
      Linkify.addLinks(linkified, Linkify.WEB_URLS);
      return Html.toHtml(linkified);
  }

    /**
     * The stored body is jsoup's serialization of the whole parsed document after the iframe
     * rewrite, not the raw input.
     */
    public void setBody(Object body) {
        this.body = Utils.toStr(body);
        Document doc = Jsoup.parse(this.body);
        Elements iframes = doc.getElementsByTag("iframe");

        // One div serves as a template; each replacement inserts a clone, so every iframe gets its
        // own element instead of one element being moved from place to place.
        Element div = new Element(Tag.valueOf("div"), "");

        String src;
        String videoCode;
        // YouTube iframes become a preview image; all other iframes are dropped
        for (Element iframe:iframes) {
            src = iframe.attr("src");
            if (src.contains("youtube.com/embed/")) {
                // 18 is the length of "youtube.com/embed/", so videoCode is the rest of src up to
                // any query or fragment. For example, ".../embed/abc?x=1" gives "abc".
                videoCode = src.substring(src.indexOf("youtube.com/embed/") + 18).split("[?#]")[0];
                div.attr("class","video-embed hasPreview");
                // html() replaces the div's inner content and returns the same div; the preview
                // image URL is built from videoCode.
                div = div.html("<img src=\"http://img.youtube.com/vi/"+ videoCode +"/0.jpg\"><i class=\"icon icon-embed-video\"></i>");
                iframe.replaceWith(div.clone());
            } else
                iframe.remove();
        }
      this.body =  doc.html();
    }

  public String getDatepost() {
    return datepost;
  }

  public void setDatepost(String datepost) {
    this.datepost = datepost;
  }

    public String getState() {
        return state;
    }

    public void setState(String state) {
    this.state = state;
  }

  public Map getPrivileges() {
    return privileges;
  }

  public void setPrivileges(Map privileges) {
    this.privileges = privileges;
  }

  public int getDatepostunix() {
    return datepostunix;
  }

  public void setDatepostunix(int datepostunix) {
    this.datepostunix = datepostunix;

    // The seconds are widened to long before multiplying. For example, 1,000,000,000 seconds times
    // 1000 is 10^12, well beyond int's limit of about 2.1 billion.
    Long timestamp = (long) datepostunix * 1000;

    // SimpleDateFormat uses the device's default time zone and locale, so the same timestamp can
    // render differently on different devices.
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    readableDate = dateFormat.format(new Date(timestamp));
  }

  public boolean isLoaded() {
    return loaded;
  }

  public void setLoaded(int loaded) {
    // Only exactly 1 counts as loaded; 0, 2 or -1 all give false.
    this.loaded = loaded == 1;
  }

  public String getUserpic() {
    return userpic;
  }

  public void setUserpic(String userpic) {
    this.userpic = userpic;
  }

  public int getShow() {
    return show;
  }

  public void setShow(int show) {
    this.show = show;
  }

  public int getLevel() {
    return level;
  }

  public void setLevel(int level) {
    this.level = level;
  }

  public String getExternalId() {
    return externalId;
  }

  public void setExternalId(String externalId) {
    this.externalId = externalId;
  }

  public String getPosterName() {
    return posterName;
  }

  public void setPosterName(String posterName) {
    this.posterName = posterName;
  }

  public String getPosterUserpicUrl() {
    return posterUserpicUrl;
  }

  public void setPosterUserpicUrl(String posterUserpicUrl) {
    this.posterUserpicUrl = posterUserpicUrl;
    // Null is stored as "". CommentsListModel.replaceImagesWithLocal passes null for URLs missing
    // from its map, so getters still return a string.
    if (this.posterUserpicUrl == null)
        this.posterUserpicUrl = "";
  }

  public String getParentCommentId() {
    return parentCommentId;
  }

  public void setParentCommentId(String parentCommentId) {
    this.parentCommentId = parentCommentId;
  }

  public int getPosterid() {
    return posterid;
  }

  public void setPosterid(int posterid) {
    this.posterid = posterid;
  }

  public int getFoldedCount() {
    return foldedCount;
  }

  public void setFoldedCount(int foldedCount) {
    this.foldedCount = foldedCount;
  }

    public Map getProps() {
        return props;
    }

    public void setProps(Map props) {
        this.props = props;
    }
}
