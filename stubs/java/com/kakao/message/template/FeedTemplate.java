// Stands in for the Kakao SDK's FeedTemplate and its Builder (types only: every call on them goes through NativeCaller).
package com.kakao.message.template;

public class FeedTemplate {
    public static class Builder {
    }
}
