// Stand-in for RongCloud IMLib's Conversation (io.rong.imlib.model): only its conversation types are used.
package io.rong.imlib.model;

public class Conversation {
    /**
     * IMLib's enum has more types, CUSTOMER_SERVICE among them, which this stub lacks.
     */
    public enum ConversationType {
        PRIVATE("private"),
        DISCUSSION("discussion"),
        GROUP("group"),
        SYSTEM("system"),
        PUBLIC_SERVICE("public_service"),
        APP_PUBLIC_SERVICE("app_public_service");

        private final String name;

        ConversationType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
