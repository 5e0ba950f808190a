// BroadcastChannel for pages in the workbench's embedded browser: a message posted on a channel
// goes to the workbench (window.$interop_BroadcastChannel_postMessage), which hands it to every
// browser of the same origin (BroadcastChannel.$interop_onmessage); each channel of that name,
// but the one that posted it, gets it as a message event.
(function () {
  'use strict';
  if (window.BroadcastChannel && window.BroadcastChannel.$interop_onmessage) { return; }

  var channels = [];
  var count = 0;

  function BroadcastChannel(name) {
    this.name = String(name);
    this.$id = 'wb' + (count++) + '-' + Math.random().toString(36).slice(2);
    this.onmessage = null;
    this.$listeners = [];
    channels.push(this);
  }

  BroadcastChannel.prototype.postMessage = function (data) {
    window.$interop_BroadcastChannel_postMessage({
      channelName: this.name,
      channelId: this.$id,
      data: JSON.stringify(data)
    });
  };

  BroadcastChannel.prototype.addEventListener = function (type, listener) {
    if (type === 'message') { this.$listeners.push(listener); }
  };

  BroadcastChannel.prototype.removeEventListener = function (type, listener) {
    this.$listeners = this.$listeners.filter(function (l) { return l !== listener; });
  };

  BroadcastChannel.prototype.close = function () {
    var self = this;
    channels = channels.filter(function (c) { return c !== self; });
  };

  BroadcastChannel.$interop_onmessage = function (message) {
    channels.forEach(function (channel) {
      if (channel.name !== message.channelName || channel.$id === message.channelId) { return; }
      var event = { type: 'message', data: message.event.data, target: channel };
      if (typeof channel.onmessage === 'function') { channel.onmessage(event); }
      channel.$listeners.forEach(function (listener) { listener(event); });
    });
  };

  window.BroadcastChannel = BroadcastChannel;
}());
