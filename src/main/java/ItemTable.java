/**
 * Health and attack damage of the unit types; Unit.init takes the row of its type.
 */
public interface ItemTable
{
  // rows {unit type, health, attack damage}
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
