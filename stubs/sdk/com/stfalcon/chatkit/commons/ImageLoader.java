// Stand-in for ChatKit (com.github.stfalcon:chatkit): the app-supplied loader for avatars and images.
package com.stfalcon.chatkit.commons;

import android.widget.ImageView;

public interface ImageLoader {
    void loadImage(ImageView imageView, String url);
}
