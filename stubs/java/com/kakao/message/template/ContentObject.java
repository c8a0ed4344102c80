// Stands in for the Kakao SDK's ContentObject and its Builder (types only: every call on them goes through NativeCaller).
package com.kakao.message.template;

public class ContentObject {
    public static class Builder {
    }
}
