package com.bumptech.glide.load;

import java.io.IOException;

import options.DecodeOptions;
import resource.DecodedResource;

public interface ResourceDecoder<T, Z> {
    DecodedResource<Z> decode(T t, int width, int height, DecodeOptions options) throws IOException;

    boolean handles(T t, DecodeOptions options) throws IOException;
}
