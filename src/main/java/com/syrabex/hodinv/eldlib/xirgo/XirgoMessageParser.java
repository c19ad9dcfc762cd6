/*
 * Decodes a MessagePack payload into XirgoData through Jackson, building a new mapper on each call
 * that ignores unknown fields. Null or empty input, and any IOException while decoding, yield
 * null.
 */
package com.syrabex.hodinv.eldlib.xirgo;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.msgpack.jackson.dataformat.MessagePackFactory;

public class XirgoMessageParser {
    public static XirgoData unpackAndParseMessage(byte[] data) {

        ObjectMapper objectMapper = new ObjectMapper(new MessagePackFactory());
        objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        if (data != null && data.length >= 1) {
            try {
                return objectMapper.readValue(data, XirgoData.class);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
