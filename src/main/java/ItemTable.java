/**
 * Each row holds three short values; the table has eleven rows.
 */
public interface ItemTable
{
  // item entries, three values per row
  static short itemTable[][]={
     {  1,100,20  },
     { 13, 15,20  },
     { 29,100, 0  },
     { 46,100,20  },
     { 16, 30,10  },
     { 43,200,10  },
     { 47,100, 0  },
     { 53,100,15  },
     { 62,100,10  },
     { 63,400,10  },
     { 69, 40,30  } 
  };
}
