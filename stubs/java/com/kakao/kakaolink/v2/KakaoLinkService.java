// Stands in for the Kakao SDK's KakaoLinkService (type only: every call on it goes through NativeCaller).
package com.kakao.kakaolink.v2;

public class KakaoLinkService {
}
