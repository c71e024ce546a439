/*
 * Page side of image saving, injected by NativeImageSave.inject with a fresh bridge token.
 * window.garnotroImageSave(blob, name, owner) hashes the image with SHA-256, announces it to
 * GarnotroNative (begin: {id, name, mime, size, hash}), streams it as base64 blocks of at most
 * 32766 bytes and commits; it resolves to the transfer id. The native side then reports each
 * phase (choosing, saved, failed, cancelled, opened, open-failed) through
 * window.garnotroImageSaveResult, which the page hears as a 'garnotro-image-save' event.
 * window.garnotroImageSaveOpen(id, owner) reopens a saved copy. A second injection only
 * replaces the token.
 */
(() => {
  const token = "__AMX_IMAGE_SAVE_TOKEN__";
  const installed = window.garnotroImageSave && window.garnotroImageSave.bridge;
  if (installed) {
    installed.token = token;
    return;
  }
  const bridge = { token };
  const BLOCK = 32766;

  const base64 = (bytes) => {
    let text = '';
    for (let i = 0; i < bytes.length; i += 8192) {
      text += String.fromCharCode.apply(null, bytes.subarray(i, i + 8192));
    }
    return btoa(text);
  };

  const save = async function (blob, name, owner) {
    const native = window.GarnotroNative;
    const bytes = new Uint8Array(await blob.arrayBuffer());
    const digest = new Uint8Array(await crypto.subtle.digest('SHA-256', bytes));
    const hash = Array.from(digest, (b) => b.toString(16).padStart(2, '0')).join('');
    const id = crypto.randomUUID();
    const transfer = { id, name: name || 'image', mime: blob.type, size: bytes.length, hash };
    if (!native.imageSaveBegin(bridge.token, owner, JSON.stringify(transfer))) {
      throw new Error('image save not started');
    }
    for (let offset = 0; offset < bytes.length; offset += BLOCK) {
      const end = Math.min(bytes.length, offset + BLOCK);
      const total = native.imageSaveAppend(bridge.token, owner, id, offset,
        base64(bytes.subarray(offset, end)));
      if (total !== String(end)) {
        native.imageSaveCancel(id);
        throw new Error('image save rejected');
      }
    }
    if (!native.imageSaveCommit(bridge.token, owner, id)) throw new Error('image save not committed');
    return id;
  };
  save.bridge = bridge;

  window.garnotroImageSave = save;
  window.garnotroImageSaveOpen = (id, owner) =>
    window.GarnotroNative.imageSaveOpen(bridge.token, owner, id);
  window.garnotroImageSaveResult = function (id, phase, message) {
    window.dispatchEvent(new CustomEvent('garnotro-image-save', { detail: { id, phase, message } }));
  };
})();
