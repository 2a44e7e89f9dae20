/*
 * Renders one page of a PDF inside a service and returns the pixels through a pipe rather than the
 * Binder reply. read writes a token, the requested page, a target width and a read-only file
 * descriptor, and onTransact reads them back in that same order. onTransact renders into a white
 * ARGB_8888 bitmap, replies with page count, clamped index, image size and the pipe's read end,
 * and leaves send to stream rows into the write end on the sender thread. read rebuilds the bitmap
 * from that stream and returns it in a Result.
 */
package cn.syletia.reader;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Renders PDF pages with PdfRenderer and streams the bitmap through a pipe. */
public final class RenderService extends Service {
  static final int DRAW = IBinder.FIRST_CALL_TRANSACTION;
  static final String TOKEN = "cn.syletia.reader.Page";

  /**
   * One thread means pixel streams are written one after another; shutdown in onDestroy lets tasks
   * already queued finish.
   */
  private final ExecutorService sender = Executors.newSingleThreadExecutor();
  private final Binder endpoint = new Binder() {
    @Override
    protected boolean onTransact(final int code, final Parcel data, final Parcel reply,
        final int flags) throws RemoteException {
      // Other codes, and one-way calls that have no reply parcel, go to the default handling.
      if (code != DRAW || reply == null) {
        return super.onTransact(code, data, reply, flags);
      }
      data.enforceInterface(TOKEN);
      final int requested = data.readInt();
      final int width = data.readInt();
      final int pages;
      final int index;
      Bitmap bitmap = null;
      try (final ParcelFileDescriptor input = ParcelFileDescriptor.CREATOR.createFromParcel(data);
          final PdfRenderer document = new PdfRenderer(input)) {
        pages = document.getPageCount();
        if (pages < 1) {
          throw new IOException();
        }
        // Out-of-range requests are clamped to the document: with 5 pages, a request of 9 opens
        // page 4 and -3 opens page 0.
        index = Math.min(pages - 1, Math.max(0, requested));
        try (final PdfRenderer.Page page = document.openPage(index)) {
          final PageSize size = PageSize.fit(page.getWidth(), page.getHeight(), width);
          bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
          bitmap.eraseColor(Color.WHITE);
          page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        }
      } catch (final IOException | RuntimeException | OutOfMemoryError unavailable) {
        // Failures before the pipe exists reply with a single status: -2 for a SecurityException,
        // which read reports as a restricted file, and -1 for anything else.
        if (bitmap != null) {
          bitmap.recycle();
        }
        reply.writeNoException();
        reply.writeInt(unavailable instanceof SecurityException ? -2 : -1);
        return true;
      }
      // Once the task is queued, send owns the bitmap and recycles it when it is done.
      final Bitmap image = bitmap;
      final int imageWidth = image.getWidth();
      final int imageHeight = image.getHeight();
      try {
        final ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createReliablePipe();
        try {
          // Pixels are written on the sender thread while the reply carries the read end.
          sender.execute(() -> send(image, pipe[1]));
        } catch (final RuntimeException failure) {
          // If the task is rejected, close both ends of the pipe.
          pipe[0].close();
          pipe[1].close();
          throw failure;
        }
        reply.writeNoException();
        // The reply order must match what read consumes: count, index, width, height, then the
        // descriptor.
        reply.writeInt(pages);
        reply.writeInt(index);
        reply.writeInt(imageWidth);
        reply.writeInt(imageHeight);
        pipe[0].writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
      } catch (final IOException | RuntimeException failure) {
        image.recycle();
        // Rewinding overwrites whatever was already written, so the reply reads as a plain -1
        // failure.
        reply.setDataPosition(0);
        reply.writeNoException();
        reply.writeInt(-1);
      }
      return true;
    }
  };

  @Override
  public IBinder onBind(final Intent intent) {
    return endpoint;
  }

  @Override
  public void onDestroy() {
    sender.shutdown();
    super.onDestroy();
  }

  /**
   * Write failures are swallowed and the stream just ends early; read then sees a short stream and
   * fails.
   */
  private static void send(final Bitmap bitmap, final ParcelFileDescriptor output) {
    try (final OutputStream raw = new ParcelFileDescriptor.AutoCloseOutputStream(output)) {
      final int width = bitmap.getWidth();
      final int height = bitmap.getHeight();
      final int band = PageSize.ROWS;
      final int[] row = new int[width * band];
      // Pixels go out as little-endian ARGB ints, four bytes each; a 1000-pixel-wide page sends
      // bands of 64000 bytes, with a shorter last band when the height is not a multiple of 16.
      final ByteBuffer bytes = ByteBuffer.allocate(width * band * 4)
          .order(ByteOrder.LITTLE_ENDIAN);
      // Stream 16 scanline bands to avoid a second full-page byte array.
      for (int y = 0; y < height; y += band) {
        final int count = Math.min(band, height - y);
        bitmap.getPixels(row, 0, width, 0, y, width, count);
        bytes.asIntBuffer().put(row, 0, width * count);
        raw.write(bytes.array(), 0, width * count * 4);
      }
    } catch (final IOException | RuntimeException | OutOfMemoryError ignored) {
    } finally {
      // The bitmap is recycled whether or not the stream completed.
      bitmap.recycle();
    }
  }

  /**
   * Throws IOException for a failed transaction, a bad status or a malformed stream, and
   * Transfer.Fault for a restricted file; the caller owns the returned bitmap.
   */
  static Result read(final IBinder endpoint, final File file, final int requested,
      final int width) throws IOException, RemoteException {
    final Parcel data = Parcel.obtain();
    final Parcel reply = Parcel.obtain();
    try (final ParcelFileDescriptor descriptor =
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)) {
      data.writeInterfaceToken(TOKEN);
      data.writeInt(requested);
      data.writeInt(width);
      descriptor.writeToParcel(data, 0);
      // transact returns false when the service does not handle the code.
      if (!endpoint.transact(DRAW, data, reply, 0)) {
        throw new IOException();
      }
      // Rethrows any exception the service wrote into the reply.
      reply.readException();
      final int pages = reply.readInt();
      if (pages == -2) {
        throw new Transfer.Fault("此 PDF 已加密或限制读取。请使用支持该文件的阅读器。");
      }
      if (pages < 1) {
        throw new IOException();
      }
      final int index = reply.readInt();
      final int imageWidth = reply.readInt();
      final int imageHeight = reply.readInt();
      try (final ParcelFileDescriptor input =
          ParcelFileDescriptor.CREATOR.createFromParcel(reply);
          final DataInputStream stream = new DataInputStream(
              new ParcelFileDescriptor.AutoCloseInputStream(input))) {
        // Index and size are checked before a bitmap of that size is allocated.
        if (index < 0 || index >= pages || !PageSize.valid(imageWidth, imageHeight)) {
          throw new IOException();
        }
        final Bitmap bitmap = Bitmap.createBitmap(imageWidth, imageHeight,
            Bitmap.Config.ARGB_8888);
        final int band = PageSize.ROWS;
        final int[] row = new int[imageWidth * band];
        final ByteBuffer bytes = ByteBuffer.allocate(imageWidth * band * 4)
            .order(ByteOrder.LITTLE_ENDIAN);
        for (int y = 0; y < imageHeight; y += band) {
          final int count = Math.min(band, imageHeight - y);
          // readFully throws if the writer stops early, so a truncated stream never yields a
          // partly filled page.
          stream.readFully(bytes.array(), 0, imageWidth * count * 4);
          bytes.asIntBuffer().get(row, 0, imageWidth * count);
          bitmap.setPixels(row, 0, imageWidth, 0, y, imageWidth, count);
        }
        // Extra bytes after the last band mean the stream does not match the declared size.
        if (stream.read() != -1) {
          throw new IOException();
        }
        // Throws if the other end closed with an error or its process died.
        input.checkError();
        return new Result(pages, index, bitmap);
      }
    } finally {
      // Both parcels are recycled on every path, including exceptions.
      data.recycle();
      reply.recycle();
    }
  }

  static final class Result {
    /**
     * count is the document's page count and index the page actually rendered, which may differ
     * from the one requested.
     */
    final int count;
    final int index;
    final Bitmap bitmap;

    Result(final int count, final int index, final Bitmap bitmap) {
      this.count = count;
      this.index = index;
      this.bitmap = bitmap;
    }
  }
}
