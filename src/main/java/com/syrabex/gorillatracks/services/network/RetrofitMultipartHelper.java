package com.syrabex.gorillatracks.services.network;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Builds OkHttp request bodies and multipart parts for Retrofit calls.
 */
public class RetrofitMultipartHelper {
    /**
     * This function prepares file for sending via Retrofit
     * @param partName the name that UI backend expect to discover
     * @param file File object
     * @param mimeType MimeType of the file: for instance "image/*"
     * @return Ready to use Retrofit Multipart part object for specific type of content
     */
    public static MultipartBody.Part prepareFilePart(String partName, File file, String mimeType) {
        // create RequestBody instance from file
        RequestBody requestFile =
                RequestBody.create(file, MediaType.parse(mimeType));

        // MultipartBody.Part is used to send also the actual file name
        return MultipartBody.Part.createFormData(partName, file.getName(), requestFile);
    }

    /**
     * A plain form field: a name and text value, with no file name or content type.
     */
    public static MultipartBody.Part prepareStringPart(String partName, String content) {
        return MultipartBody.Part.createFormData(partName, content);
    }

    // if you don't use Multipart, but rather standard approach to send String, Integer, etc.
    public static RequestBody createPartFromString(String descriptionString) {
        // Passing a RequestBody keeps the string out of Retrofit converters, so it is sent as raw
        // text typed multipart/form-data.
        return RequestBody.create(
                descriptionString, MultipartBody.FORM);
    }
}
