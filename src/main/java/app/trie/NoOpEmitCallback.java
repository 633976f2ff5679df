package app.trie;

import app.channel.ChannelHandler;

/**
 * Callback that ignores every emitted value.
 */
public final class NoOpEmitCallback implements ByteTrieNode.EmitCallback {

    /**
     * Passed to collect, it keeps the pruning and drops every emitted prefix.
     */
    @Override
    public void emit(final ChannelHandler handler, final byte[] target,
                     final int length, final ChannelBase subscriptionService) { }
}
