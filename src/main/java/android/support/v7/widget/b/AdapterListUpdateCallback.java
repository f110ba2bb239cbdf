package android.support.v7.widget.b;

import android.support.v7.h.c;
import android.support.v7.widget.RecyclerView;

/**
 * Each callback passes position and count through unchanged, but the names cross over: a goes to
 * c, b to d, c to b, and d to a.
 */
public abstract class AdapterListUpdateCallback<T> extends c.b<T> {
    final RecyclerView.a adapter;

    public AdapterListUpdateCallback(RecyclerView.a adapter) {
        this.adapter = adapter;
    }

    @Override
    public void a(int position, int count) {
        this.adapter.c(position, count);
    }

    @Override
    public void b(int position, int count) {
        this.adapter.d(position, count);
    }

    @Override
    public void c(int position, int count) {
        this.adapter.b(position, count);
    }

    @Override
    public void d(int position, int count) {
        this.adapter.a(position, count);
    }
}
