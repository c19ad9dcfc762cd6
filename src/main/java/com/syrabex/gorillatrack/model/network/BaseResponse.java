/*
 * Declares no fields or methods; instances carry no data of their own.
 */
package com.syrabex.gorillatrack.model.network;

public class BaseResponse {
}
