package adspace.exchange;

import java.util.List;

import w2.a_2;

public final class StringListTypeToken extends a_2<List<String>> {
}
