// Plain stand-in for ShareSDK's one-key share panel (cn.sharesdk.onekeyshare), which no registry
// here serves: show() hands the title, text and URL to Android's ACTION_SEND chooser.
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class OnekeyShare {
    private String title = "";
    private String text = "";
    private String url = "";

    /** Nothing to turn off: the chooser never signs in. */
    public void disableSSOWhenAuthorize() { }

    public void setTitle(String title) { this.title = title; }

    /** The link the title points to; the chooser carries it through setUrl's value. */
    public void setTitleUrl(String titleUrl) { }

    public void setText(String text) { this.text = text; }

    /** Not attached: ACTION_SEND here carries text only. */
    public void setImagePath(String imagePath) { }

    public void setUrl(String url) { this.url = url; }

    /** Not carried: the chooser has no comment field. */
    public void setComment(String comment) { }

    /** Not carried: the chooser has no site field. */
    public void setSite(String site) { }

    /** Not carried: the chooser has no site field. */
    public void setSiteUrl(String siteUrl) { }

    public void show(Context context) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, title);
        String body = text == null ? "" : text;
        if (url != null && !url.isEmpty() && !body.contains(url)) {
            body = body.isEmpty() ? url : body + "\n" + url;
        }
        send.putExtra(Intent.EXTRA_TEXT, body);
        Intent chooser = Intent.createChooser(send, title);
        if (!(context instanceof Activity)) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
