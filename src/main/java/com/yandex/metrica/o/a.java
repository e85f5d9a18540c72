package com.yandex.metrica.o;

import com.yandex.metrica.impl.ob.wf;

import java.util.List;

public class a {
    public List<? extends wf> a() {
        throw null;
    }
}
