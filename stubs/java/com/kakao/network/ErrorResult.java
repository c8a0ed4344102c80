// Stands in for the Kakao SDK's ErrorResult (type only: every call on it goes through NativeCaller).
package com.kakao.network;

public class ErrorResult {
}
