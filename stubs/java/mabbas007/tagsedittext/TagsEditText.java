// Stand-in for the TagsEditText library, which no registry serves: written from the app's calls.
package mabbas007.tagsedittext;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/**
 * An EditText that holds tags separated by commas.
 */
public class TagsEditText extends EditText {

    public TagsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTags(String... tags) {
        setText(TextUtils.join(", ", tags));
    }

    public List<String> getTags() {
        List<String> tags = new ArrayList<>();
        for (String tag : getText().toString().split(",")) {
            if (!tag.trim().isEmpty()) tags.add(tag.trim());
        }
        return tags;
    }
}
