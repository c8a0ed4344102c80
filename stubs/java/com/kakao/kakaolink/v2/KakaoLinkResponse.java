// Stands in for the Kakao SDK's KakaoLinkResponse (type only: every call on it goes through NativeCaller).
package com.kakao.kakaolink.v2;

public class KakaoLinkResponse {
}
