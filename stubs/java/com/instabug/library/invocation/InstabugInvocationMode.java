package com.instabug.library.invocation;

/** Stand-in for Instabug's invocation modes (Instabug's served artifact is an empty shell). */
public enum InstabugInvocationMode {
    PROMPT_OPTION, NEW_BUG, NEW_CHAT, CHATS_LIST
}
