// Stands in for the Kakao SDK's LinkObject and its Builder (types only: every call on them goes through NativeCaller).
package com.kakao.message.template;

public class LinkObject {
    public static class Builder {
    }
}
