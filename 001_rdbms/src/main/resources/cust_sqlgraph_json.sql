WITH FUNCTION CUST_SQLGRAPH_JSON(p_query IN VARCHAR2, p_start IN NUMBER, p_size IN NUMBER) RETURN CLOB IS
  -- Returns {"vertices": [...], "edges": [...]} for rows p_start .. p_start + p_size - 1 of p_query.
  -- A vertex or edge is a column value that is a JSON object with ELEM_TABLE and KEY_VALUE (what
  -- VERTEX_ID and EDGE_ID return); its graph id is the element name, a colon and the key values.
  -- An edge's ends are read from its table through ALL_PG_EDGE_RELATIONSHIPS. NULL when the
  -- window has no row or no id names an element of the graph.
  l_cur      SYS_REFCURSOR;
  l_row      CLOB;
  l_rows     PLS_INTEGER := 0;
  l_found    BOOLEAN := FALSE;
  l_cols     JSON_OBJECT_T;
  l_names    JSON_KEY_LIST;
  l_vertices JSON_OBJECT_T := JSON_OBJECT_T();
  l_edges    JSON_OBJECT_T := JSON_OBJECT_T();
  l_result   JSON_OBJECT_T := JSON_OBJECT_T();

  FUNCTION elem_id(p_elem VARCHAR2, p_key JSON_OBJECT_T) RETURN VARCHAR2 IS
    l_k JSON_KEY_LIST := p_key.get_keys;
    l_s VARCHAR2(32767) := p_elem || ':';
  BEGIN
    FOR i IN 1 .. l_k.COUNT LOOP
      l_s := l_s || CASE WHEN i > 1 THEN ',' END || p_key.get_string(l_k(i));
    END LOOP;
    RETURN l_s;
  END;

  FUNCTION labels(p_owner VARCHAR2, p_graph VARCHAR2, p_elem VARCHAR2) RETURN JSON_ARRAY_T IS
    l_a JSON_ARRAY_T := JSON_ARRAY_T();
  BEGIN
    FOR r IN (SELECT LABEL_NAME FROM SYS.ALL_PG_ELEMENT_LABELS
              WHERE OWNER = p_owner AND GRAPH_NAME = p_graph AND ELEMENT_NAME = p_elem ORDER BY LABEL_NAME) LOOP
      l_a.append(r.LABEL_NAME);
    END LOOP;
    RETURN l_a;
  END;

  FUNCTION add_vertex(p_owner VARCHAR2, p_graph VARCHAR2, p_elem VARCHAR2, p_key JSON_OBJECT_T) RETURN VARCHAR2 IS
    l_id VARCHAR2(32767) := elem_id(p_elem, p_key);
    l_v  JSON_OBJECT_T;
  BEGIN
    IF NOT l_vertices.has(l_id) THEN
      l_v := JSON_OBJECT_T();
      l_v.put('id', l_id);
      l_v.put('labels', labels(p_owner, p_graph, p_elem));
      l_v.put('properties', p_key);
      l_vertices.put(l_id, l_v);
    END IF;
    RETURN l_id;
  END;

  PROCEDURE add_edge(p_owner VARCHAR2, p_graph VARCHAR2, p_elem VARCHAR2, p_key JSON_OBJECT_T,
                     p_obj_owner VARCHAR2, p_obj VARCHAR2) IS
    l_id    VARCHAR2(32767) := elem_id(p_elem, p_key);
    l_k     JSON_KEY_LIST := p_key.get_keys;
    l_where VARCHAR2(32767) := '1 = 1';
    l_val   VARCHAR2(4000);
    l_end   JSON_OBJECT_T;
    l_e     JSON_OBJECT_T := JSON_OBJECT_T();
  BEGIN
    IF l_edges.has(l_id) THEN
      RETURN;
    END IF;
    FOR i IN 1 .. l_k.COUNT LOOP
      l_where := l_where || ' AND TO_CHAR(T.' || DBMS_ASSERT.ENQUOTE_NAME(l_k(i), FALSE)
        || ') = JSON_VALUE(K.KV, ''$."' || REPLACE(l_k(i), '''', '''''') || '"'')';
    END LOOP;
    l_e.put('id', l_id);
    FOR r IN (SELECT EDGE_END, EDGE_COL_NAME, VERTEX_TAB_NAME, VERTEX_COL_NAME FROM SYS.ALL_PG_EDGE_RELATIONSHIPS
              WHERE OWNER = p_owner AND GRAPH_NAME = p_graph AND EDGE_TAB_NAME = p_elem) LOOP
      EXECUTE IMMEDIATE 'WITH K AS (SELECT :1 KV FROM SYS.DUAL) SELECT TO_CHAR(T.'
        || DBMS_ASSERT.ENQUOTE_NAME(r.EDGE_COL_NAME, FALSE) || ') FROM '
        || DBMS_ASSERT.ENQUOTE_NAME(p_obj_owner, FALSE) || '.' || DBMS_ASSERT.ENQUOTE_NAME(p_obj, FALSE)
        || ' T, K WHERE ' || l_where
        INTO l_val USING p_key.to_string;
      l_end := JSON_OBJECT_T();
      l_end.put(r.VERTEX_COL_NAME, l_val);
      l_e.put(CASE WHEN r.EDGE_END = 'SOURCE' THEN 'source' ELSE 'target' END,
              add_vertex(p_owner, p_graph, r.VERTEX_TAB_NAME, l_end));
    END LOOP;
    l_e.put('labels', labels(p_owner, p_graph, p_elem));
    l_e.put('properties', p_key);
    l_edges.put(l_id, l_e);
  END;

  PROCEDURE add_element(p_id JSON_OBJECT_T) IS
    l_owner VARCHAR2(128) := p_id.get_string('GRAPH_OWNER');
    l_graph VARCHAR2(128) := p_id.get_string('GRAPH_NAME');
    l_elem  VARCHAR2(128) := p_id.get_string('ELEM_TABLE');
    l_id    VARCHAR2(32767);
  BEGIN
    FOR r IN (SELECT ELEMENT_KIND, OBJECT_OWNER, OBJECT_NAME FROM SYS.ALL_PG_ELEMENTS
              WHERE OWNER = l_owner AND GRAPH_NAME = l_graph AND ELEMENT_NAME = l_elem) LOOP
      IF r.ELEMENT_KIND = 'VERTEX' THEN
        l_id := add_vertex(l_owner, l_graph, l_elem, p_id.get_object('KEY_VALUE'));
      ELSE
        add_edge(l_owner, l_graph, l_elem, p_id.get_object('KEY_VALUE'), r.OBJECT_OWNER, r.OBJECT_NAME);
      END IF;
    END LOOP;
  END;

  FUNCTION to_list(p_map JSON_OBJECT_T) RETURN JSON_ARRAY_T IS
    l_k JSON_KEY_LIST := p_map.get_keys;
    l_a JSON_ARRAY_T := JSON_ARRAY_T();
  BEGIN
    FOR i IN 1 .. l_k.COUNT LOOP
      l_a.append(p_map.get_object(l_k(i)));
    END LOOP;
    RETURN l_a;
  END;
BEGIN
  OPEN l_cur FOR 'SELECT JSON_OBJECT(* RETURNING CLOB) FROM (' || p_query
    || ') OFFSET :1 ROWS FETCH NEXT :2 ROWS ONLY' USING p_start, p_size;
  LOOP
    FETCH l_cur INTO l_row;
    EXIT WHEN l_cur%NOTFOUND;
    l_rows := l_rows + 1;
    l_cols := JSON_OBJECT_T.parse(l_row);
    l_names := l_cols.get_keys;
    FOR i IN 1 .. l_names.COUNT LOOP
      IF l_cols.get(l_names(i)).is_object THEN
        IF l_cols.get_object(l_names(i)).has('ELEM_TABLE') AND l_cols.get_object(l_names(i)).has('KEY_VALUE') THEN
          l_found := TRUE;
          add_element(l_cols.get_object(l_names(i)));
        END IF;
      END IF;
    END LOOP;
  END LOOP;
  CLOSE l_cur;
  IF l_rows = 0 THEN
    RETURN NULL;
  END IF;
  IF NOT l_found THEN
    IF INSTR(UPPER(p_query), 'VERTEX_ID') = 0 AND INSTR(UPPER(p_query), 'EDGE_ID') = 0 THEN
      RAISE_APPLICATION_ERROR(-20000, 'Please add vertex_id/edge_id in CLOUMNS clause');
    END IF;
    RAISE_APPLICATION_ERROR(-20000, 'Please add vertex_id/edge_id in both the COLUMNS and SELECT clause');
  END IF;
  IF l_vertices.get_size = 0 AND l_edges.get_size = 0 THEN
    RETURN NULL;
  END IF;
  l_result.put('vertices', to_list(l_vertices));
  l_result.put('edges', to_list(l_edges));
  RETURN l_result.to_clob;
END;
