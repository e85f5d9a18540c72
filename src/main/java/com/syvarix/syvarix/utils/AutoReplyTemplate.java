package com.syvarix.syvarix.utils;

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2;

import java.util.ArrayList;

import org.jetbrains.annotations.Nullable;

/**
 * Mutable holder for an auto-reply template. All strings and the instrument list start null, and
 * getters return them exactly as stored.
 */
public final class AutoReplyTemplate {

    /**
     * Defaults to -5 rather than 0, so a fresh template differs from one explicitly set to mode 0.
     */
    private int mode = -5;

    @Nullable
    private String text;

    @Nullable
    private String recipient;

    @Nullable
    private String sender;

    @Nullable
    private String subject;

    @Nullable
    private String header;

    @Nullable
    private String footer;

    @Nullable
    private String suffix;

    @Nullable
    private String prefix;

    @Nullable
    public final String getText() {
        return this.text;
    }

    @Nullable
    public final String getRecipient() {
        return this.recipient;
    }

    @Nullable
    public final String getSender() {
        return this.sender;
    }

    @Nullable
    public final String getSubject() {
        return this.subject;
    }

    @Nullable
    public final String getHeader() {
        return this.header;
    }

    @Nullable
    public final String getFooter() {
        return this.footer;
    }

    @Nullable
    public final String getSuffix() {
        return this.suffix;
    }

    @Nullable
    public final String getPrefix() {
        return this.prefix;
    }

    public final void setText(@Nullable String text) {
        this.text = text;
    }

    public final void setRecipient(@Nullable String recipient) {
        this.recipient = recipient;
    }

    public final void setSender(@Nullable String sender) {
        this.sender = sender;
    }

    public final void setSubject(@Nullable String subject) {
        this.subject = subject;
    }

    public final void setHeader(@Nullable String header) {
        this.header = header;
    }

    public final void setFooter(@Nullable String footer) {
        this.footer = footer;
    }

    public final void setSuffix(@Nullable String suffix) {
        this.suffix = suffix;
    }

    public final void setPrefix(@Nullable String prefix) {
        this.prefix = prefix;
    }

    /**
     * Boxed so it can be null, which is distinct from a code of 0.
     */
    @Nullable
    private Integer replyCode;

    /**
     * New templates start enabled.
     */
    private boolean enabled = true;

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Nullable
    public final Integer getReplyCode() {
        return this.replyCode;
    }

    public final void setReplyCode(@Nullable Integer replyCode) {
        this.replyCode = replyCode;
    }

    /**
     * Null until set, not an empty list, so callers must check before iterating.
     */
    @Nullable
    private ArrayList<AutoReplyRule2> instruments;

    public final int getMode() {
        return this.mode;
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Returns the stored list itself, so changes made through it alter this template.
     */
    @Nullable
    public final ArrayList<AutoReplyRule2> getInstruments() {
        return this.instruments;
    }

    public final void setInstruments(@Nullable ArrayList<AutoReplyRule2> instruments) {
        this.instruments = instruments;
    }
}
