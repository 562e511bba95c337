/*
 * Holds one page of comments with its paging counters and implements the image hooks of
 * IDownloadable. setComments turns raw HashMaps into CommentModel objects and collapses runs of
 * not-loaded comments. fetchImagesToDownload maps each poster userpic URL to an MD5-based file
 * name. replaceImagesWithLocal rewrites those URLs through a caller's map. Both image methods need
 * setComments to have run first. Otherwise comments is null, and they return an empty map and
 * false.
 */
package com.galrirex.ibigdan.model;

import com.galrirex.ibigdan.util.Utils;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CommentsListModel implements Serializable, IDownloadable {
    private int skip;
    private int itemshow;
    /**
     * Null until setComments runs; afterwards it holds only the comments left after folding.
     */
    private ArrayList<CommentModel> comments;
    private int page_size;
    private int topitem_first;
    private int items;
    private int page;
    private int pages;
    private int topitems;
    private int topitem_last;

    public int getPage_size() {
        return page_size;
    }

    public void setPage_size(int page_size) {
        this.page_size = page_size;
    }

    public int getTopitem_first() {
        return topitem_first;
    }

    public void setTopitem_first(int topitem_first) {
        this.topitem_first = topitem_first;
    }

    public int getItems() {
        return items;
    }

    public void setItems(int items) {
        this.items = items;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPages() {
        return pages;
    }

    public void setPages(int pages) {
        this.pages = pages;
    }

    public int getTopitems() {
        return topitems;
    }

    public void setTopitems(int topitems) {
        this.topitems = topitems;
    }

    public int getTopitem_last() {
        return topitem_last;
    }

    public void setTopitem_last(int topitem_last) {
        this.topitem_last = topitem_last;
    }

    public int getSkip() {
        return skip;
    }

    public void setSkip(int skip) {
        this.skip = skip;
    }

    public int getItemshow() {
        return itemshow;
    }

    public void setItemshow(int itemshow) {
        this.itemshow = itemshow;
    }

    public ArrayList<CommentModel> getComments() {
        return comments;
    }

    /**
     * Each element must be a HashMap. Integer fields are cast and unboxed, so a missing
     * datepostunix, is_loaded, is_show, level or thread_count throws NullPointerException;
     * posterid is the only one checked for null.
     */
    public void setComments(Object[] commentsArray) {
        ArrayList<CommentModel> list = new ArrayList<CommentModel>();
        HashMap curComment;
        CommentModel commentModel;
        CommentModel lastNotFolded = null;
        int foldedCount = 0;
        for (int i=0; i<commentsArray.length; i++) {
            curComment = (HashMap) commentsArray[i];
            commentModel = new CommentModel();

            commentModel.setBody(curComment.get("body"));
            commentModel.setState(Utils.toStr(curComment.get("state")));
            commentModel.setDatepost(Utils.toStr(curComment.get("datepost")));
            commentModel.setPrivileges((HashMap)curComment.get("privileges"));
            commentModel.setDatepostunix((Integer)curComment.get("datepostunix"));
            commentModel.setLoaded((Integer)curComment.get("is_loaded"));
            commentModel.setUserpic(Utils.toStr(curComment.get("userpic")));
            commentModel.setShow((Integer)curComment.get("is_show"));
            commentModel.setLevel((Integer)curComment.get("level"));
            commentModel.setExternalId(Utils.toStr(curComment.get("dtalkid")));
            commentModel.setIdentityUrl(Utils.toStr(curComment.get("identity_url")));
            commentModel.setIdentityDisplay(Utils.toStr(curComment.get("identity_display")));
            // Lowercasing comes first, so the one rewritten value is matched in any letter case.
            String identityType = Utils.toStr(curComment.get("identity_type")).toLowerCase();
            if (identityType.equals("mail.ru"))
                identityType = "mail_ru";
            commentModel.setIdentityType(identityType);
            commentModel.setPosterName(Utils.toStr(curComment.get("postername")));
            commentModel.setPosterUserpicUrl(Utils.toStr(curComment.get("poster_userpic_url")));
            commentModel.setParentCommentId(Utils.toStr(curComment.get("parentdtalkid")));
            if (curComment.get("posterid")!=null)
                commentModel.setPosterid((Integer)curComment.get("posterid"));
            else
                commentModel.setPosterid(0);
            // This is the server's count. Comments that head a folded run later have it
            // overwritten with the number of comments they absorbed.
            commentModel.setFoldedCount((Integer)curComment.get("thread_count"));
            commentModel.setProps((HashMap)curComment.get("props"));

            // consecutive not-loaded comments collapse into the first one, which keeps their count
            if (commentModel.isLoaded()) {
                // A loaded comment ends any open run. For example, A loaded, then B, C and D not
                // loaded at levels 2, 3, 2, then E loaded. This yields A, B with count 3, and E.
                if (lastNotFolded != null) {
                    lastNotFolded.setFoldedCount(foldedCount);
                    foldedCount = 0;
                    lastNotFolded = null;
                }
                list.add(commentModel);
            } else if (lastNotFolded == null) {
                list.add(commentModel);
                lastNotFolded = commentModel;
                foldedCount = 1;
            } else if (commentModel.getLevel() < lastNotFolded.getLevel()) {
                // A not-loaded comment shallower than the current head closes that run and starts
                // a new one. For example, a head at level 3 with count 2, followed by a not-loaded
                // comment at level 2, keeps 2, and the new head starts at 1.
                lastNotFolded.setFoldedCount(foldedCount);
                list.add(commentModel);
                lastNotFolded = commentModel;
                foldedCount = 1;
            } else foldedCount++;
        }
        // Closes a run still open at the end of the array; without this its head would keep the
        // server's thread_count.
        if (lastNotFolded != null)
            lastNotFolded.setFoldedCount(foldedCount);

        comments = list;
    }

    @Override
    public Map<String,String> fetchImagesToDownload() {
        FileNameGenerator generator = new Md5FileNameGenerator();
        Map<String,String> images = new HashMap<String, String>();

        if (comments == null || comments.size() == 0) return images;

        for (CommentModel comment:comments) {
            String link = comment.getPosterUserpicUrl();
            // Duplicate URLs collapse into one key, so each distinct image is listed once.
            images.put(link, generator.generate(link));
        }

        return images;
    }

    @Override
    public boolean replaceImagesWithLocal(Map<String,String> imgLinks) {
        if (imgLinks == null || comments == null) return false;

        for (CommentModel comment:comments)
            comment.setPosterUserpicUrl(imgLinks.get(comment.getPosterUserpicUrl()));
        return true;
    }
}
