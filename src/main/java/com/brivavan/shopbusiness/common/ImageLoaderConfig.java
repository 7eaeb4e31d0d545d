package com.brivavan.shopbusiness.common;

import com.brivavan.shopbusiness.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * 图片加载的显示配置。
 */
public class ImageLoaderConfig {
    // 加载中、地址为空、加载失败都显示占位图，并缓存到内存和磁盘
    public static DisplayImageOptions mHallIconLoaderOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.img_loading)
            .showImageForEmptyUri(R.drawable.img_loading)
            .showImageOnFail(R.drawable.img_loading)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();
}
